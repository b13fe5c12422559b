/*
 * Draws cities on a plain linear longitude/latitude box: every catalog city as a faint dot,
 * wishlist cities as rings, and checked-in cities as filled dots. Check-ins and wishes are looked
 * up through CityCatalog.byId, then through custom by province and name. Any that are still null
 * are dropped.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garvibex.app.journal.City
import com.garvibex.app.journal.CityCatalog
import com.garvibex.app.journal.CityCheckin
import com.garvibex.app.journal.CityWish

/**
 * 足迹图：按经纬度把打卡城市点亮（强调色实点），心愿单城市画空心圈。
 * 取景为全国（经度 73–135、纬度 18–54）；[fillerTransparent] 为 false 时垫面板底色。
 */
@Composable
fun FootprintMap(
    checkins: List<CityCheckin>,
    modifier: Modifier = Modifier,
    fillerTransparent: Boolean = false,
    wishCities: List<CityWish> = emptyList(),
) {
    val c = LocalAppColors.current
    val lit = checkins.mapNotNull { CityCatalog.byId(it.id) ?: CityCatalog.custom(it.province, it.name) }
    val wished = wishCities.mapNotNull { CityCatalog.byId(it.id) ?: CityCatalog.custom(it.province, it.city) }
    Canvas(
        modifier
            .background(if (fillerTransparent) Color.Transparent else c.panelBg)
            .semantics { contentDescription = "足迹 " + (lit + wished).joinToString("、") { it.name } },
    ) {
        // The projection is clamped to the frame; for example lon 104, lat 30 maps to x = 31/62 =
        // 0.5 of the width and y = 1 − 12/36 ≈ 0.67 of the height.
        fun at(city: City) = Offset(
            ((city.lon - 73f) / 62f).coerceIn(0f, 1f) * size.width,
            (1f - (city.lat - 18f) / 36f).coerceIn(0f, 1f) * size.height,
        )
        // 全部城市作底纹，便于看出轮廓
        CityCatalog.ALL.forEach { drawCircle(c.barTrack, 1.2.dp.toPx(), at(it)) }
        // Filled dots are drawn last, so a city that is both visited and wished shows its dot over
        // its ring.
        wished.forEach { drawCircle(WishStroke, 3.5.dp.toPx(), at(it), style = Stroke(1.4.dp.toPx())) }
        lit.forEach { drawCircle(c.accent, 3.5.dp.toPx(), at(it)) }
    }
}
