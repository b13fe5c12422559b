/*
 * Builds map-navigation URIs for a coordinate and launches them as ACTION_VIEW intents, trying
 * each in turn until one starts. navigate and sendToCar produce strings through the URI builders,
 * formatCoord and urlEncode, and hand each to start, which reports success. Only a launch of the
 * androidamap scheme makes navigate return true.
 */
package com.garvibex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder
import java.util.Locale

object MapIntents {
    private const val APP_NAME = "图个吉利"
    const val COORD_DEST_LABEL = "车辆位置"

    /**
     * Form-style encoding, so a space in the name becomes '+'.
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Locale.US keeps '.' as the decimal mark; 31.2 becomes "31.200000".
     */
    private fun formatCoord(value: Double): String = String.format(Locale.US, "%.6f", value)

    /**
     * Any launch exception, such as no app handling the scheme, yields false so callers move to
     * the next URI; NEW_TASK lets a non-Activity context start it.
     */
    private fun start(context: Context, uri: Uri): Boolean {
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Navigate to a coordinate using the installed map apps.
     * 1) 高德 intent; 2) 谷歌 google.navigation (仅驾车); 3) 高德网页地图; 4) 通用 geo: 地图 intent。
     * @return true 表示已由高德 App 接管导航；false 表示使用了兜底方式。
     */
    fun navigate(context: Context, lat: Double, lng: Double, name: String = COORD_DEST_LABEL, mode: NavMode = NavMode.WALK): Boolean {
        if (start(context, Uri.parse(amapUri(lat, lng, name, mode)))) return true
        if (mode == NavMode.CAR) {
            // Succeeding here still returns false, since true is reserved for the androidamap
            // launch.
            if (start(context, Uri.parse("google.navigation:q=${formatCoord(lat)},${formatCoord(lng)}"))) return false
        }
        if (start(context, Uri.parse(webNavUri(lat, lng, name, mode)))) return false
        // 最终兜底：通过通用 geo: 地图 intent 让系统任选已安装的地图。
        val loc = "${formatCoord(lat)},${formatCoord(lng)}"
        // The launch result is ignored; false is returned even if nothing opened.
        start(context, Uri.parse("geo:$loc?q=$loc(${urlEncode(name)})"))
        return false
    }

    /**
     * CAR uses the navi path; other modes use route planning with mode.amapT as t.
     */
    internal fun amapUri(lat: Double, lng: Double, name: String, mode: NavMode): String = when (mode) {
        NavMode.CAR -> "androidamap://navi?sourceApplication=$APP_NAME&poiname=${urlEncode(name)}&lat=${formatCoord(lat)}&lon=${formatCoord(lng)}&dev=0&style=2"
        else -> "androidamap://route/plan/?sourceApplication=$APP_NAME&dlat=${formatCoord(lat)}&dlon=${formatCoord(lng)}&dname=${urlEncode(name)}&dev=0&t=${mode.amapT}&m=0"
    }

    /**
     * The web link orders longitude before latitude, unlike the geo: and androidamap forms.
     */
    internal fun webNavUri(lat: Double, lng: Double, name: String, mode: NavMode): String =
        "https://uri.amap.com/navigation?to=${formatCoord(lng)},${formatCoord(lat)},${urlEncode(name)}&mode=${mode.webMode}&policy=1&src=mypage&coordinate=gaode&callnative=0"

    /** Push a destination to 高德 via its native route intent, falling back to the web link that calls the native app. */
    fun sendToCar(context: Context, lat: Double, lng: Double, name: String): Boolean {
        val native = "androidamap://route/plan/?dlat=${formatCoord(lat)}&dlon=${formatCoord(lng)}&dname=${urlEncode(name)}&dev=0&t=0&sourceApplication=$APP_NAME"
        if (start(context, Uri.parse(native))) return true
        val web = "https://uri.amap.com/navigation?to=${formatCoord(lng)},${formatCoord(lat)},${urlEncode(name)}&mode=car&policy=1&src=mypage&coordinate=gaode&callnative=1"
        // Returns false only when both the native and web launches fail.
        return start(context, Uri.parse(web))
    }
}
