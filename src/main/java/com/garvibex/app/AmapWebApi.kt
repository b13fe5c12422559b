/*
 * Wraps three blocking HTTP GET calls (text place search, static map image and reverse geocoding)
 * that share one client with 8-second connect and read timeouts. searchPoi and reverseGeocode
 * fetch JSON through jsonOf, which turns a transport error, non-success status, blank body or
 * parse error into null. Each public method returns an empty list or null on failure instead of
 * throwing. Coordinates are checked by isValidCoordinate and written longitude first with six
 * decimals. Because OkHttp's execute() blocks, every call holds the calling thread until the
 * response or a timeout.
 */
package com.garvibex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

object AmapWebApi {

    private const val SEARCH_URL = "https://restapi.amap.com/v3/place/text"

    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()

    private fun isValidCoordinate(latitude: Double, longitude: Double): Boolean {
        // Rejects infinite values; NaN passes this check but fails the range test below.
        if (abs(latitude) > Double.MAX_VALUE || abs(longitude) > Double.MAX_VALUE) return false
        // Exactly (0, 0) is treated as no position and rejected.
        if (latitude == 0.0 && longitude == 0.0) return false
        return latitude in -90.0..90.0 && longitude in -180.0..180.0
    }

    /**
     * Locale.US keeps a dot as the decimal separator, e.g. 31.2304 becomes "31.230400" in every
     * device locale.
     */
    private fun fixed(value: Double): String = String.format(Locale.US, "%.6f", value)

    fun searchPoi(
        key: String,
        keyword: String,
        city: String? = null,
        limit: Int = 20
    ): List<AmapPoi> {
        // Blank input returns at once without a network call.
        if (key.isBlank() || keyword.isBlank()) return emptyList()
        val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
        val cityParam = city?.takeIf { it.isNotBlank() }
            ?.let { "&city=${URLEncoder.encode(it, "UTF-8")}" }
            .orEmpty()
        // limit is sent as offset, the page size, and only page 1 is requested; key is inserted
        // without URL encoding.
        val url = "$SEARCH_URL?key=$key&keywords=$encodedKeyword$cityParam&offset=$limit&page=1&output=JSON"
        val json = jsonOf(url) ?: return emptyList()
        // Only status "1" counts as success; any other value yields an empty list.
        if (json.optString("status") != "1") return emptyList()
        val pois = json.optJSONArray("pois") ?: return emptyList()
        val out = ArrayList<AmapPoi>()
        for (i in 0 until pois.length()) {
            val item = pois.optJSONObject(i) ?: continue
            // location is given as "lng,lat"
            val location = item.optString("location")
            val parts = location.split(",")
            // A malformed entry is skipped rather than failing the whole search; "121.47,31.23"
            // gives lng 121.47 and lat 31.23.
            if (parts.size != 2) continue
            val lng = parts[0].toDoubleOrNull() ?: continue
            val lat = parts[1].toDoubleOrNull() ?: continue
            out += AmapPoi(
                id = item.optString("id"),
                name = item.optString("name"),
                address = listOfNotNull(
                    item.optString("cityname").takeIf { it.isNotBlank() },
                    item.optString("adname").takeIf { it.isNotBlank() },
                    item.optString("address").takeIf { it.isNotBlank() }
                ).joinToString(""),
                city = item.optString("cityname"),
                latitude = lat,
                longitude = lng
            )
        }
        return out
    }

    fun staticMap(
        key: String,
        latitude: Double,
        longitude: Double,
        spanMeters: Double,
        dark: Boolean = false,
        markerColor: String = "0x1D9E75"
    ): Bitmap? {
        if (key.isBlank()) return null
        if (!isValidCoordinate(latitude, longitude)) return null
        val loc = "${fixed(longitude)},${fixed(latitude)}"
        // The same value is used for width and height, and zoom stays fixed at 17 whatever the
        // span.
        val size = MapFraming.requestSize(spanMeters, latitude)
        val url = "https://restapi.amap.com/v3/staticmap?location=$loc&zoom=17" +
            "&size=$size*$size&scale=2&markers=mid,$markerColor,A:$loc&key=$key"
        val bitmap = try {
            client.newCall(Request.Builder().url(viaHost(url)).get().build()).execute().use { r ->
                if (!r.isSuccessful) return null
                r.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
            }
        } catch (e: Exception) { null } ?: return null
        return if (dark) MapDarkTint.darken(bitmap) else bitmap
    }

    fun reverseGeocode(key: String, latitude: Double, longitude: Double): AmapAddress? {
        if (key.isBlank() || !isValidCoordinate(latitude, longitude)) return null
        val url =
            "https://restapi.amap.com/v3/geocode/regeo?key=$key&location=" +
                "${fixed(longitude)},${fixed(latitude)}&extensions=base&output=json"
        val json = jsonOf(url) ?: return null
        if (json.optString("status") != "1") return null
        val regeo = json.optJSONObject("regeocode") ?: return null
        val formatted = regeo.optString("formatted_address").trim()
        if (formatted.isEmpty()) return null
        val component = regeo.optJSONObject("addressComponent")
        return AmapAddress(
            formatted = formatted,
            city = text(component?.opt("city")) ?: text(component?.opt("province")),
            adcode = text(component?.opt("adcode"))
        )
    }

    private fun text(value: Any?): String? {
        if (value == null || value == JSONObject.NULL) return null
        val text = value.toString().trim()
        // An empty JSON array stringifies to "[]", so it counts as absent.
        return text.takeIf { it.isNotEmpty() && it != "[]" }
    }

    private fun jsonOf(url: String): JSONObject? {
        val text =
            try {
                client.newCall(Request.Builder().url(viaHost(url)).get().build()).execute().use { response ->
                    if (!response.isSuccessful) return null
                    response.body?.string()
                }
            } catch (e: Exception) {
                null
            } ?: return null
        if (text.isBlank()) return null
        // Any body that is not a valid JSON object becomes null instead of throwing.
        return runCatching { JSONObject(text) }.getOrNull()
    }
}
