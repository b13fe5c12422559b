/*
 * Draws a decorative map-like backdrop on a Canvas: a faint diagonal tint, four stroked polylines
 * scaled from unit coordinates, an optional fade toward the panel colour, and an optional centred
 * vignette. The dissolve value confines all of this, except the vignette, to a right-hand strip of
 * the canvas. The fade then blends that strip's edges into the panel colour. Colours come from
 * LocalAppColors and their alphas scale with intensity.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Stylised road polylines in normalised (x, y) coordinates.
private val ROAD_MAIN = listOf(0f to .34f, .42f to .46f, .68f to .20f, 1f to .32f)
private val ROAD_LEFT = listOf(.12f to 0f, .40f to .52f, .30f to 1f)
private val ROAD_RIGHT = listOf(.92f to 0f, .64f to .50f, .86f to 1f)
private val ROAD_CROSS = listOf(0f to .78f, .52f to .92f, 1f to .70f)

@Composable
fun SimulatedMapBackdrop(
    modifier: Modifier = Modifier,
    intensity: Float = 1f,
    vignette: Boolean = false,
    dissolve: Float = 0f,
) {
    val c = LocalAppColors.current
    // At intensity 1 the alphas are 0.115 for roads, 0.22 for the accent road and 0.05 for the
    // tint.
    val road = c.textPrimary.copy(alpha = intensity * 0.115f)
    val roadAccent = c.accent.copy(alpha = intensity * 0.22f)
    val grid = c.accent.copy(alpha = intensity * 0.05f)
    val edge = c.panelBg
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // A zero-size canvas draws nothing.
        if (w <= 0f || h <= 0f) return@Canvas
        val d = dissolve.coerceIn(0f, 1f)
        // The strip starts at cutX. For example, dissolve 0.25 on a 400-wide canvas gives cutX 300
        // and a 100-wide strip, while dissolve 0 uses the full width.
        val cutX = if (d <= 0f) 0f else (1f - d) * w
        val rowW = w - cutX
        if (rowW <= 0f) return@Canvas

        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(grid, Color.Transparent),
                start = Offset(cutX, 0f),
                end = Offset(w, h),
            ),
            topLeft = Offset(cutX, 0f),
            size = Size(rowW, h),
        )
        // The shorter side of the strip sets stroke widths and the vignette radius. A 100×800
        // strip gives unit 100 and a main road 4.5 wide.
        val unit = minOf(rowW, h)
        // Maps normalised x into the strip as x*rowW+cutX and y over the full height. A list with
        // fewer than two points draws nothing.
        fun road(points: List<Pair<Float, Float>>, color: Color, width: Float) {
            if (points.size < 2) return
            val path = Path().apply {
                val f = points.first()
                moveTo(f.first * rowW + cutX, f.second * h)
                points.drop(1).forEach { p -> lineTo(p.first * rowW + cutX, p.second * h) }
            }
            drawPath(
                path = path,
                color = color,
                style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        // Paths drawn later land on top, and the main road is the widest and the only one in the
        // accent colour.
        road(ROAD_MAIN, roadAccent, unit * 0.045f)
        road(ROAD_LEFT, road, unit * 0.022f)
        road(ROAD_RIGHT, road, unit * 0.022f)
        road(ROAD_CROSS, road, unit * 0.014f)

        // Runs after the roads so the fade covers them, and before the vignette.
        if (d > 0f) dissolveEdges(cutX, rowW, w, h, edge)

        // Fills the whole canvas rather than the strip, with a panel-colour patch at alpha 0.9 in
        // the centre fading to clear at 0.52 × unit.
        if (vignette) {
            drawRect(
                brush = Brush.radialGradient(
                    0f to edge.copy(alpha = 0.9f),
                    0.45f to edge.copy(alpha = 0.52f),
                    1f to edge.copy(alpha = 0f),
                    center = center,
                    radius = unit * 0.52f,
                ),
            )
        }
    }
}

/**
 * Each of the four rects covers the strip, but only its gradient band varies: the left 42% of the
 * strip width, the top and bottom 20% of the height, and the right 22% of the strip width, each at
 * alpha 0.94 on the outer edge.
 */
private fun DrawScope.dissolveEdges(cutX: Float, rowW: Float, w: Float, h: Float, bg: Color) {
    val opaque = bg.copy(alpha = 0.94f)
    drawRect(
        brush = Brush.horizontalGradient(
            colorStops = arrayOf(0f to opaque, 1f to Color.Transparent),
            startX = cutX,
            endX = cutX + rowW * 0.42f,
        ),
        topLeft = Offset(cutX, 0f),
        size = Size(rowW, h),
    )
    drawRect(
        brush = Brush.verticalGradient(
            colorStops = arrayOf(0f to opaque, 1f to Color.Transparent),
            startY = 0f,
            endY = h * 0.2f,
        ),
        topLeft = Offset(cutX, 0f),
        size = Size(rowW, h),
    )
    drawRect(
        brush = Brush.verticalGradient(
            colorStops = arrayOf(0f to Color.Transparent, 1f to opaque),
            startY = h * 0.8f,
            endY = h,
        ),
        topLeft = Offset(cutX, 0f),
        size = Size(rowW, h),
    )
    drawRect(
        brush = Brush.horizontalGradient(
            colorStops = arrayOf(0f to Color.Transparent, 1f to opaque),
            startX = w - rowW * 0.22f,
            endX = w,
        ),
        topLeft = Offset(cutX, 0f),
        size = Size(rowW, h),
    )
}
