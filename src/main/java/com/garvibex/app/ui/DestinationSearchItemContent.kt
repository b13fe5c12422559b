/*
 * Renders one search result row by index. The first action starts car navigation to the place, and
 * the second sends it to the car and reports through onMessage which path was taken. Both actions
 * then call onDismiss.
 */
package com.garvibex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garvibex.app.AmapPoi
import com.garvibex.app.MapIntents
import com.garvibex.app.NavMode

/** 搜索结果列表的一行：可直接开车导航，或发送到车机并提示结果。 */
class DestinationSearchItemContent(
    private val results: List<AmapPoi>,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val onMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val poi = results[index]
        PoiRow(poi, {
            MapIntents.navigate(context, poi.latitude, poi.longitude, poi.name, NavMode.CAR)
            onDismiss()           // 交给地图导航后关闭面板
        }, {
            val sent = MapIntents.sendToCar(context, poi.latitude, poi.longitude, poi.name)
            // The Boolean from sendToCar picks the message: true means the route was planned in
            // the map app, and false means a web page was opened instead.
            onMessage(
                if (sent) "已在高德中规划「${poi.name}」，手机与车机同账号即可同步"
                else "没装高德地图，已用网页版打开「${poi.name}」"
            )
            onDismiss()
        })
    }
}
