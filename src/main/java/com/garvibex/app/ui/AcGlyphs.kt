/*
 * Draws a set of line icons onto a Compose Canvas, one for each AcGlyph value. AcIcon computes the
 * scale u and the stroke width in pixels once. Its when branch then either draws a few strokes
 * inline or hands off to a private DrawScope helper. Every helper takes the same color, u and sw,
 * places its points on a 24-unit grid with the origin at the top left, and multiplies each
 * coordinate by u before drawing. The line helper is the shared primitive, and rad feeds the
 * trigonometry in arcWithArrow; nothing is kept between draws.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Single-precision pi, used only by rad.
 */
private const val PI_F = 3.1415927f
private const val VIEW_UNIT = 24f

/**
 * 空调控制屏自绘线性图标。
 * 全部图标都在 24 单位的视图坐标内绘制，单位长度随 Canvas 较短边缩放；
 * 线宽取 strokeWidth，不随之缩放。
 */
@Composable
fun AcIcon(
    glyph: AcGlyph,
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    strokeWidth: Dp = 1.6.dp,
) {
    Canvas(modifier.size(size)) {
        // Example: a 22.dp canvas at density 2 is 44 px square, so u = 44 / 24 ≈ 1.83 px, and grid
        // point 12 lands on the centre at 22 px. Using the shorter side keeps the whole grid
        // visible if the modifier makes the canvas non-square.
        val u = this.size.minDimension / VIEW_UNIT
        // Helpers receive this pixel width, so line weight stays the same at every icon size.
        val sw = strokeWidth.toPx()
        when (glyph) {
            AcGlyph.Snowflake -> drawSnowflake(color, u, sw)
            AcGlyph.Sun -> drawSun(color, u, sw)
            AcGlyph.Airflow -> {
                // 四条竖向风线，底端对齐，自左向右依次变长
                listOf(5f, 8.4f, 11.8f, 15.2f).forEachIndexed { i, len ->
                    val x = i * 3.7f + 6.4f
                    line(color, x, 18.4f, x, 18.4f - len, u, sw * 1.15f)
                }
            }
            AcGlyph.Defrost -> drawDefrost(color, u, sw)
            AcGlyph.Circulation -> drawCirculation(color, u, sw)
            AcGlyph.Fresh -> drawFresh(color, u, sw)
            AcGlyph.Timer -> drawTimer(color, u, sw)
            AcGlyph.SeatHeat -> {
                drawSeat(color, u, sw)
                // 两条上升热浪纹
                for (x in listOf(10.6f, 13.4f)) {
                    // Each wave rises from y 10.6 to 7.0, inside the backrest outline (y 3.4 to
                    // 13.0); the control points swing 1.4 units left, then right, giving an S
                    // shape.
                    val p = Path().apply {
                        moveTo(x * u, 10.6f * u)
                        cubicTo((x - 1.4f) * u, 9.6f * u, (x + 1.4f) * u, 8.0f * u, x * u, 7.0f * u)
                    }
                    drawPath(p, color, style = Stroke(sw, cap = StrokeCap.Round))
                }
            }
            AcGlyph.SeatVent -> {
                drawSeat(color, u, sw)
                // 内部三条水平气流纹
                for (y in listOf(7.4f, 9.2f, 11.0f))
                    // The 10 to 14 span leaves 2 units clear on each side inside the backrest's 8
                    // to 16 width.
                    line(color, 10.0f, y, 14.0f, y, u, sw)
            }
            AcGlyph.Steering -> drawSteering(color, u, sw)
            AcGlyph.Mirror -> drawMirror(color, u, sw)
            AcGlyph.Power -> drawPower(color, u, sw)
            AcGlyph.Wind -> {
                // 微风：长 / 中 / 短的三道气流线。
                line(color, 4.4f, 8.2f, 19.0f, 8.2f, u, sw)
                line(color, 6.6f, 12.4f, 17.4f, 12.4f, u, sw)
                line(color, 9.2f, 16.6f, 15.6f, 16.6f, u, sw)
            }
            AcGlyph.ChevronLeft -> {
                // The apex at (9, 12) points left; ChevronRight mirrors it about x = 12.
                val p = Path().apply {
                    moveTo(15.0f * u, 5.8f * u)
                    lineTo(9.0f * u, 12.0f * u)
                    lineTo(15.0f * u, 18.2f * u)
                }
                drawPath(p, color, style = Stroke(sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            AcGlyph.ChevronRight -> {
                val p = Path().apply {
                    moveTo(9.0f * u, 5.8f * u)
                    lineTo(15.0f * u, 12.0f * u)
                    lineTo(9.0f * u, 18.2f * u)
                }
                drawPath(p, color, style = Stroke(sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

// 直线辅助函数（绘制图标原语）；坐标为视图单位，乘以 u 换算成像素。
private fun DrawScope.line(
    color: Color, x1: Float, y1: Float, x2: Float, y2: Float, u: Float, sw: Float,
) = drawLine(color, Offset(x1 * u, y1 * u), Offset(x2 * u, y2 * u), sw, StrokeCap.Round)

private fun DrawScope.drawSnowflake(
    color: Color, u: Float, sw: Float,
) {
    // 三条贯穿直线按 60° 步长旋转成六条辐条，每条直线两端各带一对小钩。
    val cx = 12f * u; val cy = 12f * u
    val center = Offset(cx, cy)
    // Rotations of 0°, 60° and 120° about the centre; each line runs through the centre, so its
    // two halves give six spokes 60° apart.
    for (i in 0 until 3) {
        val a = i * 60f
        withTransform({ rotate(a, center) }) {
            line(color, 12f, 3.4f, 12f, 20.6f, u, sw)
            // 钩子
            line(color, 12f, 6.6f, 9.7f, 4.8f, u, sw)
            line(color, 12f, 6.6f, 14.3f, 4.8f, u, sw)
            line(color, 12f, 17.4f, 9.7f, 19.2f, u, sw)
            line(color, 12f, 17.4f, 14.3f, 19.2f, u, sw)
        }
    }
}

private fun DrawScope.drawSun(color: Color, u: Float, sw: Float) {
    val cx = 12f * u; val cy = 12f * u
    // The rays run from radius 5.1 to 8.4 (12 − 6.9 and 12 − 3.6), leaving a 1-unit gap outside
    // this 4.1-unit ring.
    drawCircle(color, 4.1f * u, Offset(cx, cy), style = Stroke(sw))
    // 八条射线
    for (i in 0 until 8) {
        val a = i * 45f
        withTransform({ rotate(a, Offset(cx, cy)) }) {
            line(color, 12f, 6.9f, 12f, 3.6f, u, sw)
        }
    }
}

private fun DrawScope.drawDefrost(color: Color, u: Float, sw: Float) {
    // 窗形：梯形外框 + 三条雾/热线
    val window = Path().apply {
        moveTo(6.4f * u, 6.8f * u)
        lineTo(17.6f * u, 6.8f * u)
        lineTo(18.9f * u, 12f * u)
        lineTo(5.1f * u, 12f * u)
        close()
    }
    drawPath(window, color, style = Stroke(sw, join = StrokeJoin.Round))
    for (x in listOf(8.6f, 12.0f, 15.4f)) {
        val p = Path().apply {
            // The waves rise from y 19.6 to 16, below the outline's bottom edge at y 12.
            moveTo(x * u, 19.6f * u)
            cubicTo((x - 1.5f) * u, 18.2f * u, (x + 1.5f) * u, 17.4f * u, x * u, 16f * u)
        }
        drawPath(p, color, style = Stroke(sw, cap = StrokeCap.Round))
    }
}

private fun DrawScope.drawCirculation(color: Color, u: Float, sw: Float) {
    // 两段带箭头的圆弧，首尾相对构成循环。
    // 顶部：从 ~190° 到 ~305°；底部：从 ~10° 到 ~125° —— 每个弧的末端标有箭头钩。
    arcWithArrow(color, u, sw, 7.4f, 190f, 115f)
    arcWithArrow(color, u, sw, 7.4f, 10f, 115f)
}

private fun DrawScope.arcWithArrow(
    color: Color, u: Float, sw: Float, r: Float, startDeg: Float, sweepDeg: Float,
) {
    // Angles follow the Compose convention: 0° at three o'clock, increasing clockwise on screen.
    drawArc(
        color, startAngle = startDeg, sweepAngle = sweepDeg, useCenter = false,
        topLeft = Offset(((12f - r)) * u, ((12f - r)) * u),
        size = androidx.compose.ui.geometry.Size(2 * r * u, 2 * r * u),
        style = Stroke(sw, cap = StrokeCap.Round),
    )
    // 弧末端沿切线方向 ±150° 画两条长 2.5 的箭头线
    val endDeg = startDeg + sweepDeg
    // cos and sin on y-down coordinates share that convention, so this is the arc's visible end
    // point; for the top arc, 305° gives about (16.2, 5.9).
    val x2 = 12f + r * cos(rad(endDeg)); val y2 = 12f + r * sin(rad(endDeg))
    // Adding 90° gives the clockwise direction of travel at the end point.
    val tangent = endDeg + 90f
    for (off in listOf(150f, -150f)) {
        // Offsetting the travel direction by ±150° turns both barbs back along the arc, 30° to
        // either side of it; for a 305° end, the tangent is 395° and the barbs head toward 185°
        // and 245°.
        val bx = x2 + 2.5f * cos(rad(tangent + off))
        val by = y2 + 2.5f * sin(rad(tangent + off))
        drawLine(color, Offset(x2 * u, y2 * u), Offset(bx * u, by * u), sw, StrokeCap.Round)
    }
}

private fun DrawScope.drawFresh(color: Color, u: Float, sw: Float) {
    // 四角星轮廓
    val leaf = Path().apply {
        // The outline star is centred on (11, 12) and reaches 8.6 units in each direction; control
        // points near the centre pinch the sides inward.
        moveTo(11f * u, 3.4f * u)
        quadraticBezierTo(12.2f * u, 10.8f * u, 19.6f * u, 12f * u)
        quadraticBezierTo(12.2f * u, 13.2f * u, 11f * u, 20.6f * u)
        quadraticBezierTo(9.8f * u, 13.2f * u, 2.4f * u, 12f * u)
        quadraticBezierTo(9.8f * u, 10.8f * u, 11f * u, 3.4f * u)
    }
    drawPath(leaf, color, style = Stroke(sw, join = StrokeJoin.Round))
    // 右上角的实心小四角星。
    val vein = Path().apply {
        moveTo(19f * u, 3.4f * u)
        quadraticBezierTo(19.6f * u, 5.4f * u, 21.4f * u, 6f * u)
        quadraticBezierTo(19.6f * u, 6.6f * u, 19f * u, 8.6f * u)
        quadraticBezierTo(18.4f * u, 6.6f * u, 16.6f * u, 6f * u)
        quadraticBezierTo(18.4f * u, 5.4f * u, 19f * u, 3.4f * u)
    }
    // With no style argument, this path is filled rather than stroked.
    drawPath(vein, color)
}

private fun DrawScope.drawTimer(color: Color, u: Float, sw: Float) {
    val cx = 12f * u; val cy = 12f * u
    drawCircle(color, 8f * u, Offset(cx, cy), style = Stroke(sw))
    // 四个刻度
    for (i in 0 until 4) {
        val a = i * 90f
        withTransform({ rotate(a, Offset(cx, cy)) }) {
            // Each tick runs between radius 5.6 and 7, inside the 8-unit face.
            line(color, 12f, 5f, 12f, 6.4f, u, sw)
        }
    }
    // One hand points straight up with a length of 4.4; the shorter one points toward the lower
    // right.
    line(color, 12f, 12f, 12f, 7.6f, u, sw)
    line(color, 12f, 12f, 15.2f, 13.4f, u, sw)
}

private fun DrawScope.drawSeat(color: Color, u: Float, sw: Float) {
    // 座椅剪影：靠背 + 坐垫
    drawRoundRect(color, topLeft = Offset(8f * u, 3.4f * u), size = Size(8f * u, 9.6f * u),
        cornerRadius = CornerRadius(2.4f * u), style = Stroke(sw))
    drawRoundRect(color, topLeft = Offset(6.2f * u, 12.6f * u), size = Size(11.6f * u, 4.8f * u),
        cornerRadius = CornerRadius(2.2f * u), style = Stroke(sw))
}

private fun DrawScope.drawSteering(color: Color, u: Float, sw: Float) {
    val cx = 12f * u; val cy = 12f * u
    drawCircle(color, 7.6f * u, Offset(cx, cy), style = Stroke(sw))
    // 辐条 + 中心枢纽
    drawCircle(color, 2.4f * u, Offset(cx, cy), style = Stroke(sw))
    // The spokes start 2.3 units from the centre, just inside the 2.4 hub, and stop at 7.4, just
    // inside the 7.6 rim; there is no upward spoke.
    line(color, 14.3f, 12f, 19.4f, 12f, u, sw)
    line(color, 9.7f, 12f, 4.6f, 12f, u, sw)
    line(color, 12f, 14.4f, 12f, 19.4f, u, sw)
}

private fun DrawScope.drawMirror(color: Color, u: Float, sw: Float) {
    drawRoundRect(color, topLeft = Offset(4f * u, 7f * u), size = Size(16f * u, 8f * u),
        cornerRadius = CornerRadius(3.2f * u), style = Stroke(sw))
    // A short diagonal inside the body; the stalk below starts at y 16, one unit under the body's
    // bottom edge at 15.
    line(color, 7.2f, 12.4f, 9.6f, 10f, u, sw)
    line(color, 11f, 16f, 11f, 19.4f, u, sw)
}

private fun DrawScope.drawPower(color: Color, u: Float, sw: Float) {
    // 断开的圆环（顶部开口）+ 顶部指示线
    drawArc(color, startAngle = -58f, sweepAngle = 296f, useCenter = false,
        topLeft = Offset(4.4f * u, 4.4f * u),
        size = androidx.compose.ui.geometry.Size(15.2f * u, 15.2f * u),
        style = Stroke(sw, cap = StrokeCap.Round))
    // The indicator passes through that opening from y 3.2 down to 10.8.
    line(color, 12f, 3.2f, 12f, 10.8f, u, sw)
}

/**
 * Converts degrees to radians for the kotlin.math cos and sin calls.
 */
private fun rad(deg: Float) = deg * PI_F / 180f
