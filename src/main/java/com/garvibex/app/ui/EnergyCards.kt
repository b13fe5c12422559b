/*
 * Draws two Compose cards for weekly energy data. The composition card shows last week's total
 * kWh, then a rounded bar drawn on a Canvas where each slice's width follows its share of the
 * total, then a legend row with whole-number percentages from EnergyFormat.percentInts. The rank
 * card shows the average consumption per 100 km, an optional ranking phrase and a line chart drawn
 * on a Canvas with measured text labels for values and week dates. Colors come from
 * LocalAppColors, and both the bar and the legend pick slice colors through sliceColor, so a slice
 * has the same color in each.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.EnergyComposition
import com.garvibex.app.EnergyFormat
import com.garvibex.app.EnergySlice
import com.garvibex.app.WeeklyEnergyPoint
import com.garvibex.app.WeeklyEnergyRank
import com.garvibex.app.ui.theme.StatusGood
import com.garvibex.app.ui.theme.StatusGoodDark
import kotlin.math.abs
import kotlin.math.min

/**
 * Height of the composition bar; the bar's corner radius is half of this, which gives the track
 * and segments round ends.
 */
private val BAR_HEIGHT = 10.dp
/**
 * Space between adjacent segments; it is subtracted once for each of the slices.size - 1 gaps
 * before widths are shared out.
 */
private val SEGMENT_GAP = 3.dp
/**
 * Lowest width for every segment except the last, so tiny slices stay visible; the extra width is
 * taken from the last segment.
 */
private val MIN_SEGMENT = 4.dp

/**
 * A null composition is treated as no slices with a total of 0, so the card shows its placeholder
 * rather than the bar.
 */
@Composable
fun WeeklyEnergyCompositionCard(
    composition: EnergyComposition?,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppColors.current
    val slices = composition?.slices ?: emptyList()
    val totalKwh = composition?.totalKwh ?: 0.0
    // Percentages are computed in slice order, so index i in percents belongs to slices[i] in the
    // legend loop below.
    val percents = EnergyFormat.percentInts(slices.map { it.kwh })

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(c.panelBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "周能耗分布",
                color = c.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.weight(1f))
            Text(
                "上周 ${EnergyFormat.lastWeekRange()}",
                color = c.textSecondary,
                fontSize = 10.5.sp,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The check also covers a null composition and a negative total, and it keeps the bar's
        // division by totalKwh away from zero.
        if (totalKwh <= 0.0) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无上周能耗数据",
                    color = c.textSecondary,
                    fontSize = 12.sp,
                )
            }
        } else {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = EnergyFormat.kwh(totalKwh),
                    color = c.textPrimary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.4).sp,
                    maxLines = 1,
                )
                Spacer(Modifier.width(4.dp))
                Text("kWh", color = c.textSecondary, fontSize = 11.5.sp, maxLines = 1, modifier = Modifier.padding(bottom = 3.dp))
                Spacer(Modifier.width(6.dp))
                Text("总能耗", color = c.textSecondary, fontSize = 10.5.sp, maxLines = 1, modifier = Modifier.padding(bottom = 4.dp))
            }
            Spacer(Modifier.height(10.dp))
            CompositionBar(slices, totalKwh, trackColor = c.border.copy(alpha = 0.45f))
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // Every legend column gets weight 1f, so columns share the width equally whatever
                // each slice's share is.
                slices.forEachIndexed { index, slice ->
                    CompositionLegend(
                        slice = slice,
                        color = sliceColor(slice),
                        percent = percents.getOrElse(index) { 0 },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Draws the full-width track first, then the slices from left to right, with x advancing by each
 * segment's width plus one gap.
 */
@Composable
private fun CompositionBar(
    slices: List<EnergySlice>,
    totalKwh: Double,
    trackColor: Color,
) {
    Canvas(modifier = Modifier.fillMaxWidth().height(BAR_HEIGHT)) {
        val radius = size.height / 2f
        drawRoundRect(
            color = trackColor,
            size = size,
            cornerRadius = CornerRadius(radius, radius),
        )
        // The track is already drawn, so an empty or zero-total bar still shows as a grey pill.
        if (slices.isEmpty() || totalKwh <= 0.0) return@Canvas
        val gap = SEGMENT_GAP.toPx()
        val minSeg = MIN_SEGMENT.toPx()
        // With 300px of width, 3 slices and a 9px gap, usable = 300 - 2 * 9 = 282px to share among
        // the segments.
        val usable = (size.width - gap * (slices.size - 1)).coerceAtLeast(0f)
        var x = 0f
        // Ratios use the totalKwh passed in, and negative kWh counts as 0. With slices of 60, 30
        // and 10 out of 100 and usable 282, widths are 169.2 and 84.6, and the last segment is 300
        // - 271.8 = 28.2.
        slices.forEachIndexed { index, slice ->
            val ratio = slice.kwh.coerceAtLeast(0.0) / totalKwh
            // The last segment takes whatever width is left so the bar ends flush.
            val w = if (index == slices.lastIndex) {
                (size.width - x).coerceAtLeast(0f)
            } else {
                (usable * ratio).toFloat().coerceAtLeast(minSeg)
            }
            // The last segment can be 0 wide when the minimum widths already used up the bar, and
            // then nothing is drawn for it.
            if (w > 0f) {
                // The radius is capped at half the segment width, so a narrow segment still gets a
                // valid rounded shape.
                val corner = min(radius, w / 2f)
                drawRoundRect(
                    color = sliceColor(slice),
                    topLeft = Offset(x, 0f),
                    size = Size(w, size.height),
                    cornerRadius = CornerRadius(corner, corner),
                )
            }
            x += w + gap
        }
    }
}

/**
 * One legend column: a dot and the label, then the percentage in the slice color with the slice's
 * kWh beside it.
 */
@Composable
private fun CompositionLegend(
    slice: EnergySlice,
    color: Color,
    percent: Int,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppColors.current
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(color),
            )
            Spacer(Modifier.width(5.dp))
            Text(slice.label, color = c.textSecondary, fontSize = 11.sp, maxLines = 1)
        }
        Spacer(Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "$percent%",
                color = color,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.2).sp,
                maxLines = 1,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                "${EnergyFormat.kwh(slice.kwh)} kWh",
                color = c.textSecondary,
                fontSize = 10.sp,
                maxLines = 1,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }
    }
}

/**
 * Only three fixed labels get their own colors; any other label falls back to grey.
 */
private fun sliceColor(slice: EnergySlice): Color = when (slice.label) {
    "行车" -> Color(0xFF22C55E)
    "空调" -> Color(0xFF3B82F6)
    "其他" -> Color(0xFFF59E0B)
    else -> Color(0xFF8A8F98)
}

/**
 * The card has a fixed height of 176dp, and the chart takes whatever height the header rows leave.
 */
@Composable
fun WeeklyEnergyRankCard(
    rank: WeeklyEnergyRank?,
    carModel: String,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppColors.current
    val statusColor = if (c.isDark) StatusGoodDark else StatusGood
    val weeks = rank?.weeks ?: emptyList()
    val model = EnergyFormat.carModelName(carModel)

    Column(
        modifier = modifier
            .height(176.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(c.panelBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "近 6 周百公里能耗",
                color = c.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(Modifier.weight(1f))
            // The ranking phrase appears only when rankPercent is non-null; the value is inserted
            // unchanged, in bold and in the status color.
            rank?.rankPercent?.let { percent ->
                Text(
                    buildAnnotatedString {
                        append("超越全国")
                        withStyle(SpanStyle(color = statusColor, fontWeight = FontWeight.Bold)) {
                            append(percent)
                        }
                        append("的${model}车主")
                    },
                    color = c.textSecondary,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // When averageEc is null, EnergyFormat.kwh receives null and the number is drawn in
            // the secondary color instead of the status color.
            Text(
                text = EnergyFormat.kwh(rank?.averageEc),
                color = if (rank?.averageEc == null) c.textSecondary else statusColor,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.5).sp,
                maxLines = 1,
            )
            Spacer(Modifier.width(3.dp))
            Text("kWh/100km", color = c.textSecondary, fontSize = 10.sp, modifier = Modifier.padding(bottom = 4.dp))
        }
        Spacer(Modifier.height(4.dp))
        if (weeks.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "暂无能效数据",
                    color = c.textSecondary,
                    fontSize = 12.sp,
                )
            }
        } else {
            // weight(1f) lets the chart fill the rest of the fixed-height column.
            EnergyLineChart(
                weeks = weeks,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}

/**
 * Maps each weekly value onto a padded vertical scale, then draws in order: the gradient fill, the
 * line, the dots, the value labels and the date labels along the bottom.
 */
@Composable
private fun EnergyLineChart(
    weeks: List<WeeklyEnergyPoint>,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppColors.current
    val measurer = rememberTextMeasurer()
    val values = weeks.map { it.hundredKmEc }

    Canvas(modifier = modifier) {
        val count = weeks.size
        // This guard matters because values.min() and values.max() throw on an empty list.
        if (count == 0) return@Canvas

        val minValue = values.min()
        val maxValue = values.max()
        // When all values are equal the range becomes 1.0; all 15.0 gives a scale of 14.82 to
        // 15.18, so every point sits halfway up the plot.
        val range = (maxValue - minValue).takeIf { it > 0 } ?: 1.0
        // The padding adds 18% of the range above and below. For values from 12 to 18, pad is 1.08
        // and the scale runs from 10.92 to 19.08.
        val pad = range * 0.18
        val chartMin = minValue - pad
        val chartMax = maxValue + pad

        val rightPadPx = 12.dp.toPx()
        val bottomPadPx = 11.dp.toPx()
        val labelGapPx = 4.dp.toPx()

        // The plot starts this far below the canvas top, which leaves room for value labels above
        // the highest point.
        val plotTop = rightPadPx + labelGapPx
        // The bottom 11dp holds the week date labels, and the plot ends one label gap above them.
        val labelY = size.height - bottomPadPx
        val plotBottom = labelY - labelGapPx
        val chartHeight = plotBottom - plotTop
        // If the canvas is too short for a plot area, nothing is drawn.
        if (chartHeight <= 0f) return@Canvas

        // The same inset is kept on the left and on the right of the plot.
        val leftPadPx = 10.dp.toPx()
        val plotRight = size.width - leftPadPx
        // A single point gets a step of 0, so it sits at the left inset.
        val stepX = if (count > 1) (plotRight - leftPadPx) / (count - 1) else 0f

        val points = values.mapIndexed { index, value ->
            val ratio = ((value - chartMin) / (chartMax - chartMin)).coerceIn(0.0, 1.0)
            val x = leftPadPx + index * stepX
            val y = plotBottom - ratio.toFloat() * chartHeight
            Offset(x, y)
        }

        // The fill and the line need at least two points; a single week gets only its dot and
        // labels.
        if (points.size > 1) {
            // The area runs down to plotBottom at both ends and is closed there, and it fades from
            // 20% accent at the top to fully transparent.
            val fillPath = Path().apply {
                moveTo(points[0].x, plotBottom)
                points.forEach { point -> lineTo(point.x, point.y) }
                lineTo(points.last().x, plotBottom)
                close()
            }
            drawPath(
                path = fillPath,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        c.accent.copy(alpha = 0.20f),
                        c.accent.copy(alpha = 0f),
                    ),
                    startY = plotTop,
                    endY = plotBottom,
                ),
            )

            val linePath = Path().apply {
                moveTo(points[0].x, points[0].y)
                points.drop(1).forEach { lineTo(it.x, it.y) }
            }
            drawPath(
                path = linePath,
                color = c.accent,
                style = Stroke(
                    width = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }

        // The last point is the largest dot and gets a white center to mark the latest week.
        points.forEachIndexed { index, point ->
            val isLast = index == count - 1
            drawCircle(
                color = c.accent,
                radius = if (isLast) 4.dp.toPx() else 2.2.dp.toPx(),
                center = point,
            )
            if (isLast) {
                drawCircle(
                    color = Color.White,
                    radius = 1.6.dp.toPx(),
                    center = point,
                )
            }
        }

        // This holds the previous point's y, not the y of its label, and the clash test compares
        // against it.
        var prevLabelY: Float? = null
        points.forEachIndexed { index, point ->
            val isLast = index == count - 1
            val text = EnergyFormat.kwh(values[index])
            val style = TextStyle(
                color = if (isLast) c.accent else c.textSecondary,
                fontSize = 9.5.sp,
                fontWeight = if (isLast) FontWeight.Medium else FontWeight.Normal,
            )
            val layout = measurer.measure(AnnotatedString(text), style = style)
            // A value label too close to the previous point's height goes below its point.
            val clash = prevLabelY?.let { abs(point.y - it) < 11.dp.toPx() } ?: false
            // The label is centred on the point and clamped inside the canvas; coerceAtLeast(0f)
            // keeps the range valid when a label is wider than the canvas.
            val labelX = (point.x - layout.size.width / 2f)
                .coerceIn(0f, (size.width - layout.size.width).coerceAtLeast(0f))
            val layoutY = if (clash) {
                point.y + labelGapPx
            } else {
                point.y - labelGapPx - layout.size.height
            }
            // The clamp keeps value labels from running into the date row at labelY.
            val layoutYClamped = layoutY.coerceIn(0f, labelY - layout.size.height)
            drawText(layout, topLeft = Offset(labelX, layoutYClamped))
            prevLabelY = point.y
        }

        // Date labels line up horizontally with the matching points, and
        // EnergyFormat.weekAxisLabel is told which week is the last one.
        weeks.forEachIndexed { index, week ->
            val isLast = index == count - 1
            val dateText = EnergyFormat.weekAxisLabel(week.weekStart, week.weekEnd, isLast)
            val dateStyle = TextStyle(
                color = if (isLast) c.accent else c.textSecondary,
                fontSize = 9.sp,
                fontWeight = if (isLast) FontWeight.SemiBold else FontWeight.Normal,
            )
            val dateLayout = measurer.measure(AnnotatedString(dateText), style = dateStyle)
            val labelX = (points[index].x - dateLayout.size.width / 2f)
                .coerceIn(0f, (size.width - dateLayout.size.width).coerceAtLeast(0f))
            drawText(dateLayout, topLeft = Offset(labelX, labelY))
        }
    }
}
