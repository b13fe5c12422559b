/*
 * Renders two dashboard cards from FuelCycle data: a weekly fuel breakdown with a segmented share
 * bar and per-tank rows, and a six-week L/100km trend chart. Both cards read theme colors from
 * LocalAppColors and show a placeholder when their input is null or has no entries. The breakdown
 * card passes each tank's share to FuelCompositionBar, and both the bar and the legend pick colors
 * by the same list index, so dots and segments match. The trend card hands its points to
 * FuelLineChart, which scales values between a padded min and max and draws area, line, value
 * labels and axis labels on one Canvas.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.geely.FuelCycle
import com.garvibex.app.ui.theme.StatusGood
import com.garvibex.app.ui.theme.StatusGoodDark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

// 周油耗分布卡片与近 6 周百公里油耗趋势卡片。

private val FUEL_BAR_HEIGHT = 10.dp
/**
 * Horizontal space left between adjacent segments of the composition bar.
 */
private val FUEL_SEGMENT_GAP = 3.dp
/**
 * Floor for every segment except the last, so a tiny share stays visible as a sliver.
 */
private val FUEL_MIN_SEGMENT = 4.dp
/**
 * Colors are picked by index modulo the list size, so a sixth tank reuses the first color in both
 * the bar and the legend.
 */
private val FUEL_BAR_COLORS = listOf(
    Color(0xFF2FCC71), Color(0xFF2F86F6), Color(0xFFFF9F0A), Color(0xFFAF52DE), Color(0xFFFF375F),
)

/**
 * Null, NaN and infinite values all show as "--"; finite values get one decimal place, e.g. 7.46
 * becomes "7.5".
 */
private fun fuelFmt(v: Double?): String = v?.takeIf { it.isFinite() }?.let { "%.1f".format(Locale.CHINA, it) } ?: "--"

/**
 * Takes epoch milliseconds and formats them in the device's default time zone, giving labels such
 * as "3.4 - 3.10".
 */
private fun weekRangeLabel(from: Long, to: Long): String {
    val fmt = SimpleDateFormat("M.d", Locale.CHINA)
    return "${fmt.format(Date(from))} - ${fmt.format(Date(to))}"
}

/** 上周各箱油耗占比。空时显示占位。 */
@Composable
fun WeeklyFuelCompositionCard(
    composition: FuelCycle.WeeklyComposition?,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    // A null composition is treated like an empty one, so both cases reach the placeholder branch.
    val boxes = composition?.boxes.orEmpty()
    val avg = composition?.averagePer100
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.panelBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("周油耗分布", color = colors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            Text(if (composition == null) "上周" else "上周 ${weekRangeLabel(composition.from, composition.to)}", color = colors.textSecondary, fontSize = 10.5.sp, maxLines = 1)
        }
        Spacer(Modifier.height(8.dp))
        if (boxes.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(58.dp), contentAlignment = Alignment.Center) {
                Text("暂无上周油耗数据", color = colors.textSecondary, fontSize = 12.sp)
            }
        } else {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(fuelFmt(avg), color = colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp, maxLines = 1)
                Spacer(Modifier.width(4.dp))
                Text("L/100km", color = colors.textSecondary, fontSize = 11.5.sp, modifier = Modifier.padding(bottom = 3.dp), maxLines = 1)
                Spacer(Modifier.width(6.dp))
                Text("平均油耗", color = colors.textSecondary, fontSize = 10.5.sp, modifier = Modifier.padding(bottom = 4.dp), maxLines = 1)
            }
            Spacer(Modifier.height(10.dp))
            // Every box is drawn in the bar, even when the legend below lists only the first four.
            FuelCompositionBar(boxes.map { it.share }, colors.border.copy(alpha = 0.45f))
            Spacer(Modifier.height(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Index i is the same index used for the bar segment, which keeps each legend
                // dot's color equal to its segment's.
                boxes.take(4).forEachIndexed { i, b ->
                    val c = FUEL_BAR_COLORS[i % FUEL_BAR_COLORS.size]
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(c))
                        Spacer(Modifier.width(5.dp))
                        Text(b.label, color = colors.textSecondary, fontSize = 11.sp, maxLines = 1)
                        Spacer(Modifier.weight(1f))
                        Text("${fuelFmt(b.per100)} L/100km", color = c, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                        Spacer(Modifier.width(6.dp))
                        // Share is scaled by 100 and rounded, e.g. 0.374 shows "37%"; rounded rows
                        // need not add up to 100.
                        Text("${(b.share * 100).roundToInt()}%", color = colors.textSecondary, fontSize = 10.sp, maxLines = 1)
                    }
                }
                // Counts the boxes that appear in the bar but have no legend row.
                if (boxes.size > 4) Text("还有 ${boxes.size - 4} 箱", color = colors.textSecondary, fontSize = 10.sp)
            }
        }
    }
}

@Composable
private fun FuelCompositionBar(shares: List<Float>, trackColor: Color) {
    androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxWidth().height(FUEL_BAR_HEIGHT)) {
        val h = size.height
        // A radius of half the height turns the track into a pill.
        val full = CornerRadius(h / 2f)
        drawRoundRect(trackColor, topLeft = Offset.Zero, size = size, cornerRadius = full)
        if (shares.isEmpty()) return@Canvas
        val gap = FUEL_SEGMENT_GAP.toPx()
        val minW = FUEL_MIN_SEGMENT.toPx()
        // Width left for segments after all gaps; e.g. 300px wide with three shares and 9px gaps
        // leaves 282px.
        val available = (size.width - gap * (shares.size - 1)).coerceAtLeast(0f)
        var x = 0f
        shares.forEachIndexed { i, share ->
            val w = (available * share.coerceAtLeast(0f)).let { if (i == shares.lastIndex) (size.width - x).coerceAtLeast(0f) else it.coerceAtLeast(minW) }
            // Capping the radius at half the segment width keeps a narrow segment's rounded ends
            // from overlapping.
            if (w > 0f) drawRoundRect(FUEL_BAR_COLORS[i % FUEL_BAR_COLORS.size], topLeft = Offset(x, 0f), size = Size(w, h), cornerRadius = CornerRadius(minOf(w / 2f, h / 2f)))
            x += w + gap
        }
    }
}

/** 近 6 周百公里油耗趋势。 */
@Composable
fun WeeklyFuelRankCard(trend: FuelCycle.WeeklyTrend?, modifier: Modifier = Modifier) {
    val colors = LocalAppColors.current
    // Selects the light or dark variant of the positive status color for the average figure.
    val positive = if (colors.isDark) StatusGoodDark else StatusGood
    val pts = trend?.points.orEmpty()
    Column(
        modifier
            .height(176.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colors.panelBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("近 6 周百公里油耗", color = colors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                fuelFmt(trend?.averagePer100),
                color = if (trend?.averagePer100 == null) colors.textSecondary else positive,
                fontSize = 24.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.5).sp,
                maxLines = 1,
            )
            Spacer(Modifier.width(3.dp))
            Text("L/100km", color = colors.textSecondary, fontSize = 10.sp, modifier = Modifier.padding(bottom = 4.dp), maxLines = 1)
        }
        Spacer(Modifier.height(4.dp))
        if (pts.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无油耗数据", color = colors.textSecondary, fontSize = 12.sp)
            }
        } else {
            // weight(1f) makes the chart fill the Column height that the fixed header rows leave.
            FuelLineChart(pts, Modifier.fillMaxWidth().weight(1f))
        }
    }
}

@Composable
private fun FuelLineChart(pts: List<FuelCycle.WeeklyTrend.Point>, modifier: Modifier = Modifier) {
    val colors = LocalAppColors.current
    val textMeasurer = rememberTextMeasurer()
    val values = pts.map { it.per100 }
    Canvas(modifier) {
        if (pts.isEmpty()) return@Canvas
        val minV = values.min(); val maxV = values.max()
        // A flat series would give a zero span, so 1.0 is used and every point lands at
        // mid-height.
        val span = if (maxV - minV > 0) maxV - minV else 1.0
        val pad = span * 0.18
        // The 18% padding keeps extremes off the plot edges; e.g. min 6.0 and max 8.0 give lo 5.64
        // and hi 8.36, so 7.0 maps to a fraction of 0.5.
        val lo = minV - pad; val hi = maxV + pad
        val topPad = 12.dp.toPx()
        val bottomPad = 4.dp.toPx()
        val labelH = 11.dp.toPx()
        // The bottom strip of labelH plus bottomPad is kept for the axis labels.
        val chartBottom = size.height - labelH - bottomPad
        // The top margin of topPad plus bottomPad leaves room for value labels above the highest
        // point.
        val chartTop = topPad + bottomPad
        val usableH = chartBottom - chartTop
        // On a canvas too short for the plot, nothing is drawn.
        if (usableH <= 0f) return@Canvas
        val leftPad = 10.dp.toPx()
        val rightPad = 10.dp.toPx()
        val innerW = size.width - leftPad - rightPad
        // A single point gets step 0 and sits at leftPad.
        val step = if (pts.size > 1) innerW / (pts.size - 1) else 0f
        val px = pts.mapIndexed { i, _ ->
            val x = leftPad + step * i
            val frac = ((values[i] - lo) / (hi - lo)).coerceIn(0.0, 1.0)
            // Screen y grows downward, so a higher fraction is subtracted from chartBottom.
            val y = chartBottom - usableH * frac.toFloat()
            Offset(x, y)
        }
        // Area and line need at least two points; a single point gets only the marker and labels.
        if (pts.size > 1) {
            // The outline drops to chartBottom at both ends so the gradient fills the area under
            // the line.
            val fillPath = Path().apply {
                moveTo(px.first().x, chartBottom)
                px.forEach { p -> lineTo(p.x, p.y) }
                lineTo(px.last().x, chartBottom)
                close()
            }
            drawPath(
                fillPath,
                Brush.verticalGradient(listOf(colors.accent.copy(alpha = 0.20f), colors.accent.copy(alpha = 0f)), startY = chartTop, endY = chartBottom),
            )
            val line = Path().apply {
                moveTo(px.first().x, px.first().y)
                for (i in 1 until px.size) lineTo(px[i].x, px[i].y)
            }
            drawPath(line, colors.accent, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        }
        // 末周点高亮
        val last = px.last()
        // Only the most recent week gets the ringed marker.
        drawCircle(colors.accent, radius = 4.dp.toPx(), center = last)
        drawCircle(Color.White, radius = 1.8f.dp.toPx(), center = last)
        // 数值标签：每点上方，自适应防裁边
        px.forEachIndexed { i, p ->
            val text = "%.1f".format(Locale.CHINA, values[i])
            val layout = textMeasurer.measure(text, TextStyle(color = colors.textSecondary, fontSize = 9.5.sp))
            // Each label is centered over its point and then clamped into the range from 0 to
            // canvas width minus label width.
            val tx = (p.x - layout.size.width / 2f).coerceAtLeast(0f).let { if (it + layout.size.width > size.width) size.width - layout.size.width else it }
            // A label that would rise above the canvas top is moved below the point instead.
            val ty = (p.y - layout.size.height - 5.dp.toPx()).let { if (it < 0f) p.y + 6.dp.toPx() else it }
            drawText(layout, topLeft = Offset(tx, ty))
        }
        // X 轴标签："上周" / 月日
        val axisFmt = SimpleDateFormat("M/d", Locale.CHINA)
        pts.forEachIndexed { i, pt ->
            val text = if (i == pts.lastIndex) "上周" else axisFmt.format(Date(pt.weekStart))
            val layout = textMeasurer.measure(text, TextStyle(color = colors.textSecondary, fontSize = 9.sp))
            val tx = (px[i].x - layout.size.width / 2f).coerceAtLeast(0f).let { if (it + layout.size.width > size.width) size.width - layout.size.width else it }
            // Axis labels sit 2dp below the top of the strip kept free by chartBottom.
            drawText(layout, topLeft = Offset(tx, size.height - labelH + 2.dp.toPx()))
        }
    }
}
