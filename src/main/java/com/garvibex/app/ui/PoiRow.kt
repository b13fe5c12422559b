package com.garvibex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.AmapPoi

/** 搜索结果一行：名称 + 地址，右侧「导航」「发到车机」。 */
@Composable
fun PoiRow(poi: AmapPoi, onNavigate: () -> Unit, onSend: () -> Unit) {
    val c = LocalAppColors.current
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(poi.name, color = c.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(poi.address, color = c.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        PoiAction("导航", ComposableSingletonsVehicleLocationCard.navigationIcon, onNavigate)
        PoiAction("发到车机", ComposableSingletonsVehicleLocationCard.sendToCarIcon, onSend)
    }
}

@Composable
private fun PoiAction(label: String, icon: @Composable (androidx.compose.ui.graphics.Color) -> Unit, onClick: () -> Unit) {
    val c = LocalAppColors.current
    Row(Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        icon(c.accent)
        Text(label, color = c.accent, fontSize = 12.sp)
    }
}
