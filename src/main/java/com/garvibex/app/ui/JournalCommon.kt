/*
 * Shared Compose pieces for the bookkeeping screens: containers and headers, selectable chips,
 * progress indicators and charts. Most of them take their colors from LocalAppColors.current,
 * either directly or through default arguments. The category badges and the donut take their
 * colors from the caller or from categoryColor instead. Bars, rings and the line chart expect
 * values already scaled to 0..1 and clamp anything outside that range. The donut takes raw amounts
 * and divides them by the total itself. None of them keeps state: selection and taps go back to
 * the caller through callbacks.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.journal.CostCategory

/**
 * 记账 UI 公共原件包。
 *
 * 全部只吃 [LocalAppColors]，因此浅色 / 深色无需各写一套。
 */

/* ---------------------------------------------------------- Card / Section */

/** 记账统一卡片（圆角 + 面板底 + 细描边，可选可点击）。 */
@Composable
fun JournalCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    padding: Dp = 16.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalAppColors.current
    val shape = RoundedCornerShape(cornerRadius)
    // The width is always forced to fill the parent. The clip comes before the background and
    // border, so both follow the rounded shape. The click handler comes after the clip and before
    // the padding, so the whole rounded card, padding included, is the tap target and its ripple
    // stays inside the corners. With a null onClick, Modifier is chained instead and the card is
    // not clickable.
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(shape)
            .background(c.panelBg, shape)
            .border(1.dp, c.border, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/* --------------------------------------------------------------- Rings */

/**
 * 强调色环形进度。
 * 起点 12 点钟：从 -90° 顺时针走 [progress]*360°。
 */
@Composable
fun JournalRing(
    progress: Float,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 11.dp,
    color: Color = LocalAppColors.current.accent,
    trackColor: Color = LocalAppColors.current.barTrack,
    content: @Composable BoxScope.() -> Unit = {},
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The Canvas fills the Box and content() is composed on top of it, centred, so callers can
        // place a label inside the ring.
        Canvas(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
            val sw = strokeWidth.toPx()
            val inset = sw / 2f
            // The arc's bounding square is the smaller side minus one stroke width, inset by half
            // a stroke, so the stroke's outer edge stays inside the canvas. For example, a 100px
            // canvas with an 11px stroke gives an 89px square at (5.5, 5.5).
            val drawSize = Size(size.minDimension - sw, size.minDimension - sw)
            val topLeft = Offset(inset, inset)
            drawArc(
                color = trackColor,
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = topLeft, size = drawSize,
                style = Stroke(width = sw, cap = StrokeCap.Round),
            )
            // Progress is clamped, so 1.5 draws a full circle and a negative value draws nothing.
            val sweep = 360f * progress.coerceIn(0f, 1f)
            // Sweeps of 0.5° or less are skipped, so progress below about 0.0014 leaves only the
            // track visible.
            if (sweep > 0.5f) {
                drawArc(
                    color = color,
                    startAngle = -90f, sweepAngle = sweep, useCenter = false,
                    topLeft = topLeft, size = drawSize,
                    style = Stroke(width = sw, cap = StrokeCap.Round),
                )
            }
        }
        content()
    }
}

/** 细进度条。 */
@Composable
fun JournalProgressLine(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 6.dp,
    color: Color = LocalAppColors.current.accent,
    trackColor: Color = LocalAppColors.current.barTrack,
) {
    Box(
        modifier = modifier.fillMaxWidth().height(height)
            .clip(CircleShape)
            .background(trackColor),
    ) {
        // The fill's width is the clamped progress fraction of the track, so 0.25 covers a quarter
        // of it. Its own CircleShape clip rounds both ends of the partial bar.
        Box(
            modifier = Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight()
                .clip(CircleShape)
                .background(color),
        )
    }
}

/* ----------------------------------------------------------------- Bars */

/**
 * 纯色分段柱状图。
 * 最后一根实心强调色，其余半透明。
 */
@Composable
fun JournalBars(
    values: List<Float>,
    labels: List<String>,
    modifier: Modifier = Modifier,
    height: Dp = 64.dp,
    color: Color = LocalAppColors.current.accent,
    trackColor: Color = LocalAppColors.current.barTrack,
    subLabels: List<String>? = null, // 次标签，空字符串则省略
) {
    val c = LocalAppColors.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each value gets an equal-weight column. Labels and sub-labels are matched by index, and
        // a missing label shows as empty text.
        values.forEachIndexed { i, v ->
            val last = i == values.lastIndex
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A sub-label row and its spacer are only emitted when the list exists and has a
                // non-empty string at this index.
                if (subLabels != null && subLabels.getOrNull(i).isNullOrEmpty().not()) {
                    Text(subLabels[i], fontSize = 9.sp, color = c.textSecondary, maxLines = 1)
                    Spacer(Modifier.height(4.dp))
                }
                Box(
                    modifier = Modifier.fillMaxWidth().height(height),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // 轨道
                    Box(
                        modifier = Modifier.fillMaxWidth(0.62f).fillMaxHeight()
                            .clip(RoundedCornerShape(5.dp))
                            .background(trackColor.copy(alpha = 0.35f)),
                    )
                    // The bar height is the clamped value's fraction of the column height. With
                    // the 64dp default, 0.5 gives a 32dp bar. BottomCenter alignment makes the bar
                    // grow up from the bottom of the track.
                    val clamped = v.coerceIn(0f, 1f)
                    // Values of 0.02 or below draw no fill, leaving just the faint track.
                    if (clamped > 0.02f) {
                        Box(
                            modifier = Modifier.fillMaxWidth(0.62f)
                                .fillMaxHeight(clamped)
                                .clip(RoundedCornerShape(5.dp))
                                .background(if (last) color else color.copy(alpha = 0.45f)),
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The last column's label uses the primary text color to match its solid bar.
                Text(
                    labels.getOrNull(i) ?: "",
                    fontSize = 9.sp,
                    color = if (last) c.textPrimary else c.textSecondary,
                    maxLines = 1,
                )
            }
        }
    }
}

/* ----------------------------------------------------------- Line chart */

/**
 * 折线面积图：三条虚线网格 + 渐变填充 + 折线，末点加大并点白心。
 * 数据点多于 6 个时标签隔一个显示（末位总显示）。无数据时不绘制。
 */
@Composable
fun JournalLineChart(
    values: List<Float>,
    labels: List<String>,
    modifier: Modifier = Modifier,
    height: Dp = 132.dp,
    color: Color = LocalAppColors.current.accent,
) {
    val c = LocalAppColors.current
    // An empty list returns before any Canvas is composed, so the chart then takes no space at
    // all.
    if (values.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = c.textSecondary, fontSize = 9.sp)
    val gridColor = c.border
    Canvas(modifier = modifier.fillMaxWidth().height(height)) {
        val top = 8.dp.toPx()
        val bottom = 20.dp.toPx()
        // 8dp above and 20dp below are reserved, the bottom strip holding the labels. If the
        // height leaves no plot area, nothing is drawn.
        val chartH = size.height - top - bottom
        if (chartH <= 0f) return@Canvas
        val w = size.width
        val n = values.size
        val baseY = top + chartH
        // Points are spread evenly from x=0 to the full width. For example, 5 values on a 400px
        // canvas give a step of 100 and x = 0, 100, 200, 300, 400. A single value sits at x=0.
        val stepX = if (n > 1) w / (n - 1) else w
        // 网格
        for (g in 0 until 3) {
            // The three dashed lines fall at the top, the middle and the baseline of the plot
            // area.
            val y = top + g * chartH / 2f
            drawLine(
                color = gridColor.copy(alpha = 0.45f),
                start = Offset(0f, y), end = Offset(w, y),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 5.dp.toPx())),
            )
        }
        // Each value is clamped and measured up from baseY, so 0 sits on the baseline and 1 on the
        // top grid line.
        val points = values.mapIndexed { i, v ->
            Offset(i * stepX, baseY - v.coerceIn(0f, 1f) * chartH)
        }
        if (n > 1) {
            // 面积填充
            val fill = Path()
            // The fill polygon drops from the first point's x on the baseline, runs along the
            // points, returns to the baseline under the last point and closes. The gradient fades
            // from 24% alpha at the top to transparent at the baseline.
            fill.moveTo(points[0].x, baseY)
            for (p in points) fill.lineTo(p.x, p.y)
            fill.lineTo(points.last().x, baseY)
            fill.close()
            drawPath(
                path = fill,
                brush = Brush.verticalGradient(
                    listOf(color.copy(alpha = 0.24f), color.copy(alpha = 0f)),
                    startY = top, endY = baseY,
                ),
            )
        }
        // The fill and the stroke need at least two points. A single value is shown only by its
        // dot.
        if (n > 1) {
            val line = Path()
            line.moveTo(points[0].x, points[0].y)
            for (p in points.drop(1)) line.lineTo(p.x, p.y)
            drawPath(
                path = line,
                color = color,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        // Every point gets a 2.2dp dot. The last one gets a 4.2dp dot with a 1.7dp white centre
        // drawn over it.
        points.forEachIndexed { i, p ->
            val isLast = i == n - 1
            drawCircle(color = color, radius = (if (isLast) 4.2f else 2.2f).dp.toPx(), center = p)
            if (isLast) {
                drawCircle(color = Color.White, radius = 1.7f.dp.toPx(), center = p)
            }
        }
        // Empty labels are skipped. With more than 6 points, odd indices are hidden except the
        // last. For example, 8 points show labels 0, 2, 4, 6 and 7.
        labels.forEachIndexed { i, label ->
            if (label.isNotEmpty() && (n <= 6 || i % 2 != 1 || i == n - 1)) {
                // Each label is measured so it can be centred under its point. It is then clamped
                // so it does not run past either edge of the canvas.
                val layout = measurer.measure(AnnotatedString(label), labelStyle)
                val x = (points[i].x - layout.size.width / 2f)
                    .coerceIn(0f, (w - layout.size.width).coerceAtLeast(0f))
                val y = baseY + 5.dp.toPx()
                drawText(layout, topLeft = Offset(x, y))
            }
        }
    }
}

/** 粗体数字 + 小灰标签的紧凑统计块。 */
@Composable
fun JournalStat(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    color: Color = LocalAppColors.current.textPrimary,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
) {
    val c = LocalAppColors.current
    // The value uses a 19sp semibold line and the label an 11sp secondary line. Both are cut to
    // one line, and horizontalAlignment lines them up as a pair.
    Column(modifier = modifier, horizontalAlignment = horizontalAlignment) {
        Text(
            text = value,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            color = color,
            maxLines = 1,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            text = label,
            fontSize = 11.sp,
            color = c.textSecondary,
            maxLines = 1,
        )
    }
}

/**
 * 节标题：粗体标题 + 灰色副标题 + 右侧可选 trailing（如分段选择），其下 [content]。
 */
@Composable
fun JournalSection(
    title: String,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val c = LocalAppColors.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // The weighted spacer pushes trailing to the right edge. It is emitted whether or not
        // trailing is given.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary)
            if (subtitle != null) {
                Spacer(Modifier.width(8.dp))
                Text(subtitle, fontSize = 11.sp, color = c.textSecondary)
            }
            Spacer(Modifier.weight(1f))
            trailing?.invoke()
        }
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * 记账二级页通用顶栏：返回钮 + 粗体标题，右侧可选动作位。
 */
@Composable
fun JournalTopBar(
    title: String,
    onBack: () -> Unit,
    actions: (@Composable () -> Unit)? = null,
) {
    val c = LocalAppColors.current
    // The back button sits at the left, and the weighted spacer pushes any actions to the right
    // edge.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        CircleIconButton(
            onClick = onBack,
            icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = "返回",
            size = 38.dp,
        )
        Spacer(Modifier.width(12.dp))
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary)
        Spacer(Modifier.weight(1f))
        actions?.invoke()
    }
}

/** 类目首字色点（无矢量图标，类目色浅底 + 同色文字）。 */
@Composable
fun CategoryDot(
    short: String,
    color: Color,
    size: Dp = 34.dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(size)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The text size scales with the dot: the 34dp default gives about 12.9sp.
        Text(
            text = short,
            fontSize = (size.value * 0.38f).sp,
            fontWeight = FontWeight.SemiBold,
            color = color,
        )
    }
}

/**
 * 方向 pill。
 * 选中=高亮强调，未选=面板底 + 描边。
 */
@Composable
fun JournalPill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppColors.current
    // Both states use CircleShape for the clip and the border, so the ripple and the outline
    // match. Selection changes the fill alpha, the border color, the text color and the weight,
    // but not the size, so toggling does not shift the layout.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(if (selected) c.accent.copy(alpha = 0.18f) else c.panelBg)
            .border(1.dp, if (selected) c.accent.copy(alpha = 0.7f) else c.border, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(text, fontSize = 13.sp, color = if (selected) c.accent else c.textPrimary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
    }
}

/** 居中空态提示（列表无明细时）。 */
@Composable
fun JournalEmpty(text: String, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    // Vertical padding of 18dp gives the hint some room inside a list or card.
    Box(modifier = modifier.fillMaxWidth().padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
        Text(text, fontSize = 12.sp, color = c.textSecondary)
    }
}

/** 类目图标：按 [CostCategory.glyph] 画矢量轮廓（类目色 + 浅色底）。 */
@Composable
fun CategoryIcon(
    category: CostCategory,
    modifier: Modifier = Modifier,
    size: Dp = 34.dp,
) {
    // The same hue-derived color tints both the 15% alpha background and the glyph outline.
    val iconColor = categoryColor(category.hue)
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(iconColor.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is drawn in a canvas 58% of the badge size, about 19.7dp for the 34dp default,
        // and centred by the Box.
        Canvas(modifier = Modifier.size(size * 0.58f)) { drawGlyph(category.glyph, iconColor) }
    }
}

/* ------------------------------------------------------------ Segmented */

@Composable
fun JournalSegmented(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppColors.current
    Row(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(c.chipBg)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Options share the width equally. A selectedIndex outside the list highlights none of
        // them. A tap reports the option's index and leaves the selection to the caller.
        options.forEachIndexed { i, label ->
            val selected = i == selectedIndex
            Box(
                modifier = Modifier.weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) c.accent else Color.Transparent)
                    .clickable(onClick = { onSelect(i) })
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    fontSize = 12.sp,
                    color = if (selected) readableOn(c.accent) else c.textSecondary,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * 分类环图：按各 CostCategory.hue 配色。
 * 每段弧度 = amount / total。total 不大于 0 时只画空轨道。
 */
@Composable
fun JournalDonut(
    slices: List<Pair<CostCategory, Double>>,
    total: Double,
    centerTitle: String,
    centerSub: String,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 15.dp,
) {
    val c = LocalAppColors.current
    // The palette is built in the same order as slices, so palette[idx] is the color for slice
    // idx.
    val palette = slices.map { categoryColor(it.first.hue) }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
            val sw = strokeWidth.toPx()
            // The ring is centred in the canvas with a diameter of the smaller side minus one
            // stroke. A canvas no larger than the stroke draws nothing.
            val diameter = size.minDimension - sw
            if (diameter <= 0f) return@Canvas
            val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
            val drawSize = Size(diameter, diameter)
            drawArc(
                color = c.barTrack,
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = topLeft, size = drawSize, style = Stroke(width = sw),
            )
            // With a total of zero or below, only the empty track is drawn. This also avoids
            // dividing by zero.
            if (total <= 0.0) return@Canvas
            // With more than one slice, each arc is shrunk by 1.6° and shifted by half of that,
            // leaving visible gaps. A single slice draws a closed ring.
            val gap = if (slices.size > 1) 1.6f else 0f
            var angle = -90f
            slices.forEachIndexed { idx, (_, amount) ->
                val sweep = (amount / total * 360.0).toFloat()
                // Slices of 0.6° or less are not drawn, but angle still moves on by their sweep,
                // so later slices keep their positions.
                if (sweep > 0.6f) {
                    drawArc(
                        color = palette[idx],
                        startAngle = angle + gap / 2f, sweepAngle = (sweep - gap).coerceAtLeast(0.6f),
                        useCenter = false, topLeft = topLeft, size = drawSize,
                        style = Stroke(width = sw),
                    )
                }
                angle += sweep
            }
        }
        // 中心文字
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(centerTitle, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary)
            Spacer(Modifier.height(2.dp))
            Text(centerSub, fontSize = 9.sp, color = c.textSecondary)
        }
    }
}

/** 强调色上放可读文字色（浅底用深墨、深底用白）。 */
fun readableOn(background: Color): Color {
    // This is a weighted sum of the 0..1 channels, with green weighted most. White scores 1.0 and
    // gets the dark text. Pure red scores 0.299 and gets white.
    val lum = 0.299f * background.red + 0.587f * background.green + 0.114f * background.blue
    return if (lum > 0.62f) Color(0xFF12161C) else Color.White
}
