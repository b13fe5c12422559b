/*
 * Draws a tire-pressure card as one row: two columns of value cells around a car outline, with
 * each tire found in the status by its position label. After layout, the front-left cell's
 * vertical center becomes a fraction of the card height. calibrate stores that fraction in
 * TireCarGeometry.frontFraction, and the outline reads it through a lambda. Each cell colors its
 * value from TirePressure.stateOf. It shrinks the value's font through fittedValueFontSp when a
 * fixed probe text is wider than the cell. A remembered TireMeasure passes the row's coordinates
 * and the last calibrated height between the two layout callbacks.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.TirePressure
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// 基准值（普通系统字号下用它）与放不下时的最小值
const val TireValueMinFontSp = 11.5f
/**
 * The base value size; fittedValueFontSp uses its value as the default baseSp.
 */
val TireValueFontSize = 17.sp
/**
 * The fit is measured on this fixed text, not the shown pressure, so the font size depends only on
 * the cell width and the text style.
 */
private const val TireValueProbe = "888"

/**
 * 胎压卡片：左右各一列两个值（左前/左后、右前/右后），中间车辆轮廓。
 * 卡高取 pairCardHeight；左前格中心位置测出后回写 TireCarGeometry.frontFraction，让轮廓与之对齐。
 */
@Composable
fun TireQuickCard(status: CarStatus?, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    // A null status or null tires gives an empty list, so every lookup below returns null and each
    // cell shows "--".
    val tires = status?.tires.orEmpty()
    // 测量状态用 remember 保存
    val measures = remember { TireMeasure() }
    val fontScale = LocalDensity.current.fontScale
    Row(
        modifier
            .height(pairCardHeight(fontScale))
            .clip(RoundedCornerShape(8.dp))
            .background(c.panelBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 10.dp)
            .onGloballyPositioned { measures.rowCoords = it },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.CenterHorizontally) {
            // find takes the first tire with a matching label and ignores later duplicates. Only
            // this cell drives calibration.
            TireValueCell(tires.find { it.position == "左前" }, "左前", Modifier.onGloballyPositioned { calibrate(measures, it) })
            TireValueCell(tires.find { it.position == "左后" }, "左后")
        }
        // Passed as a lambda so the outline reads frontFraction when it uses it, not a value
        // captured at composition.
        TireCarOutline(tires, Modifier.width(pairCardCarWidth(fontScale)).fillMaxHeight(), topInsetFraction = { TireCarGeometry.frontFraction })
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.CenterHorizontally) {
            TireValueCell(tires.find { it.position == "右前" }, "右前")
            TireValueCell(tires.find { it.position == "右后" }, "右后")
        }
    }
}

/**
 * Example: the row is at y=100 with height 200, and the cell is at y=130 with height 40. The
 * center is 150, so frac = 50/200 = 0.25. This is inside the clamp, and if the stored value was
 * 0.30 the 0.05 gap causes a write.
 */
private fun calibrate(m: TireMeasure, cell: LayoutCoordinates) {
    val row = m.rowCoords ?: return
    val rowH = row.size.height
    if (rowH <= 0 || rowH == m.measuredHeight) return
    // 左前格中心占整卡高度的比例 ≈ 轮廓前半中线
    val frac = ((cell.positionInRoot().y + cell.size.height / 2f - row.positionInRoot().y) / rowH)
        .coerceIn(0.15f, 0.45f)
    // Recorded before the threshold check, so a height whose fraction barely moved still counts as
    // calibrated.
    m.measuredHeight = rowH
    // Writes are skipped for gaps of 0.004 or less, so layout noise does not keep rewriting the
    // shared value.
    if (abs(frac - TireCarGeometry.frontFraction) > 0.004f) TireCarGeometry.frontFraction = frac
}

@Composable
private fun TireValueCell(info: TireInfo?, name: String, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    // 由 TirePressure 判档；正常用主文字色，偏低标红，未知用次文字色
    val state = TirePressure.stateOf(info?.pressure, info?.warning == true)
    val valueColor = when (state) {
        TirePressure.State.Ok -> c.textPrimary
        TirePressure.State.Low -> redFor(c)
        TirePressure.State.Unknown -> c.textSecondary
    }
    // 压力值按探针文本测宽，放不下容器宽度时再缩小字号
    val textMeasurer = rememberTextMeasurer()
    val base = LocalTextStyle.current
    val fontScale = LocalDensity.current.fontScale
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(name, color = c.textSecondary, fontSize = 9.5.sp, softWrap = false, maxLines = 1)
        Spacer(Modifier.height(1.dp))
        BoxWithConstraints {
            val availablePx = constraints.maxWidth
            // If measuring fails, the result is 0, which makes fittedValueFontSp fall back to the
            // base size.
            val measuredPx = remember(fontScale, availablePx, base) {
                runCatching {
                    // 按实际渲染的样式测量（含字重）
                    textMeasurer.measure(
                        TireValueProbe,
                        base.copy(fontSize = TireValueFontSize, fontWeight = FontWeight.SemiBold),
                        softWrap = false,
                        maxLines = 1,
                    ).size.width
                }.getOrDefault(0)
            }
            // Example: measured 60 px and available 48 px give 17 × 48 / 60 = 13.6 sp. With 30 px
            // available the result is 8.5 sp, which is raised to 11.5.
            val fontSize = fittedValueFontSp(measuredPx, availablePx)
            Text(info?.pressure ?: "--", color = valueColor, fontSize = fontSize.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
        }
        // When the state is Low, the unit takes the same red at 75% alpha.
        Text("kPa", color = if (state == TirePressure.State.Low) redFor(c).copy(alpha = 0.75f) else c.textSecondary, fontSize = 8.5.sp, softWrap = false, maxLines = 1)
    }
}

/**
 * The dark theme gets a lighter red and the light theme a deeper one.
 */
private fun redFor(c: AppColors) = if (c.isDark) Color(0xFFFF6B6F) else Color(0xFFE5484D)

/**
 * 胎压值字号：放得下（或测量/可用宽度无效）就用 [baseSp]；放不下时按宽度比例缩小，不低于 [minSp]。
 */
fun fittedValueFontSp(measuredWidthPx: Int, availableWidthPx: Int, baseSp: Float = TireValueFontSize.value, minSp: Float = TireValueMinFontSp): Float =
    if (measuredWidthPx <= 0 || availableWidthPx <= 0 || measuredWidthPx <= availableWidthPx) baseSp else (baseSp * availableWidthPx / measuredWidthPx).coerceAtLeast(minSp)
