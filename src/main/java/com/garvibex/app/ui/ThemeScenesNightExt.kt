/*
 * Draws a set of night scenes onto a Compose DrawScope as extension functions, each taking a
 * ScenePalette for its colours. The functions with a t parameter animate by deriving positions and
 * phases from t, and they wrap those values with % so the motion loops; the others draw a still
 * scene. Each function paints its layers back to front (sky glow and stars, then water or ground,
 * then silhouettes and lights), so later calls cover earlier ones. Positions and sizes are
 * fractions of size.width and size.height, so a scene scales with the canvas. Variation comes from
 * rnd calls that pair a seed constant with an index, and the constant changes from one attribute
 * to the next.
 */
package com.garvibex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.sin

/**
 * TWO_PI is one full turn in radians, so multiplying a cycle count by it makes sin complete one
 * period per unit of phase in the ripple, snowfall and wave scenes.
 */
private const val TWO_PI = 6.2831855f

/** 松林夜景：月亮 + 层叠松树剪影 */
fun DrawScope.drawPineNight(p: ScenePalette) {
    val w = size.width; val h = size.height
    starField(811, 58, 0.68f, 0f, false)
    // 月亮
    val mx = w * 0.74f; val my = h * 0.14f
    // The glow is drawn before the disc so the solid moon sits on top of it.
    softGlow(mx, my, w * 0.34f, p.c, 0.32f)
    drawCircle(Color.White.copy(alpha = 0.8f), w * 0.026f, Offset(mx, my))
    // 云雾底带
    drawRect(
        Brush.verticalGradient(listOf(Color.Transparent, p.b.copy(alpha = 0.55f)), h * 0.44f, h * 0.72f),
        topLeft = Offset(0f, h * 0.44f), size = Size(w, h * 0.28f)
    )
    // 三层剪影松林（远淡 → 近浓）
    for (layer in 0..2) {
        // Layers are painted far to near: layer 0 sits highest at 0.52h with 7 trees at alpha
        // 0.55, layer 1 at 0.595h with 6 trees at 0.73, and layer 2 at 0.67h with 5 trees at 0.91,
        // so each nearer row overlaps the one behind.
        val baseY = h * (0.52f + 0.075f * layer)
        val col = when (layer) { 0 -> p.b; 1 -> p.a; else -> p.a }
        val alpha = 0.55f + 0.18f * layer
        val count = 7 - layer
        for (i in 0 until count) {
            // Trees sit at the centres of count equal slots, plus a jitter of (rnd − 0.5) × 0.09w;
            // with count 7, the first slot centre is 0.5/7 ≈ 0.071w.
            val cx = w * ((i + 0.5f) / count) + (rnd(861 + layer, i) - 0.5f) * w * 0.09f
            // Nearer layers get taller trees: the base height grows by 0.05h per layer, before a
            // random extra of rnd × 0.07h is added.
            val tH = h * (0.11f + 0.05f * layer + rnd(871 + layer, i) * 0.07f)
            pine(cx, baseY, tH, halfW = tH * (0.26f + rnd(879 + layer, i) * 0.1f), color = col, alpha = alpha.coerceAtMost(1f))
        }
    }
    // 低空薄雾带
    mistBand(h * 0.62f, h * 0.16f, Color.White, 0.06f)
}

/**
 * Draws one tree standing on baseY: a trunk 0.16 of the height tall and 0.22·halfW wide, then a
 * crown whose outline runs apex → outer tip at 0.2 height → notch at 0.52·halfW → base corner at
 * 0.86·halfW and mirrors back, giving a two-tier silhouette painted over the trunk.
 */
private fun DrawScope.pine(cx: Float, baseY: Float, treeH: Float, halfW: Float, color: Color, alpha: Float) {
    // 树干
    drawLine(color, Offset(cx, baseY), Offset(cx, baseY - treeH * 0.16f), strokeWidth = halfW * 0.22f, alpha = alpha)
    // 两层叠式树冠：顶尖，上层在 0.2 树高处展开，下层铺到树底。
    val path = Path().apply {
        moveTo(cx, baseY - treeH)
        lineTo(cx + halfW, baseY - treeH * 0.2f)
        lineTo(cx + halfW * 0.52f, baseY - treeH * 0.2f)
        lineTo(cx + halfW * 0.86f, baseY)
        lineTo(cx - halfW * 0.86f, baseY)
        lineTo(cx - halfW * 0.52f, baseY - treeH * 0.2f)
        lineTo(cx - halfW, baseY - treeH * 0.2f)
        close()
    }
    drawPath(path, color, alpha = alpha)
}

/** 北国雪村：群山 + 带窗发光的村舍 + 雪地夜空 */
fun DrawScope.drawSnowVillage(p: ScenePalette) {
    val w = size.width; val h = size.height
    starField(821, 52, 0.6f, 0f, false)
    val mx = w * 0.24f; val my = h * 0.14f
    softGlow(mx, my, w * 0.34f, p.c, 0.30f)
    drawCircle(Color.White.copy(alpha = 0.82f), w * 0.025f, Offset(mx, my))
    // 远山
    ridge(h * 0.40f, h * 0.04f, 1.6f, p.a, 0.42f, 1.2f)
    ridge(h * 0.49f, h * 0.034f, 4.1f, p.b, 0.55f, 1.4f)
    ridge(h * 0.54f, h * 0.028f, 4.1f, Color.White, 0.16f, 1.4f)

    // 四栋村舍（剪影 + 发光窗）
    for (i in 0 until 4) {
        // Four cottages are spaced 0.22w apart from 0.16w (0.16, 0.38, 0.60, 0.82), each jittered
        // by up to ±0.015w; by is the cottage base, between 0.60h and 0.63h.
        val bx = w * (0.16f + i * 0.22f) + (rnd(881, i) - 0.5f) * w * 0.03f
        val by = h * (0.60f + rnd(883, i) * 0.03f)
        val bw = w * (0.105f + rnd(887, i) * 0.05f)
        val bh = h * (0.062f + rnd(891, i) * 0.032f)
        // 屋身
        drawRect(p.a.copy(alpha = 0.95f), topLeft = Offset(bx - bw / 2f, by - bh), size = Size(bw, bh))
        // 人字屋顶
        val roof = Path().apply {
            // The eaves start h*0.003 below the wall top so no gap shows between roof and wall;
            // they overhang to ±0.62bw, and the peak rises 0.6bh above the wall.
            moveTo(bx - bw * 0.62f, by - bh + h * 0.003f)
            lineTo(bx, by - bh - bh * 0.6f); lineTo(bx + bw * 0.62f, by - bh + h * 0.003f); close()
        }
        drawPath(roof, p.ink)
        // 屋顶积雪（白色三角）
        val snow = Path().apply {
            // The snow triangle is narrower (±0.4bw) and spans 0.18bh to 0.57bh above the wall, so
            // it lies inside the roof outline, just under the peak.
            moveTo(bx - bw * 0.4f, by - bh - bh * 0.18f)
            lineTo(bx, by - bh - bh * 0.57f); lineTo(bx + bw * 0.4f, by - bh - bh * 0.18f); close()
        }
        drawPath(snow, Color.White, alpha = 0.4f)
        // 两扇发光窗
        for (wi in 0 until 2) {
            // Windows sit ±0.24bw from the cottage centre, 0.46bh down from the wall top; each
            // draws a glow, then a 0.02w pane, then a smaller white core, in that order so the
            // bright centre ends on top.
            val wx = bx + (if (wi == 0) -1f else 1f) * bw * 0.24f
            val wy = by - bh + bh * 0.46f
            softGlow(wx, wy, w * 0.055f, p.c, 0.7f)
            drawRect(p.c, topLeft = Offset(wx - w * 0.01f, wy - h * 0.009f), size = Size(w * 0.02f, h * 0.018f))
            drawRect(Color.White.copy(alpha = 0.75f), topLeft = Offset(wx - w * 0.005f, wy - h * 0.005f), size = Size(w * 0.01f, h * 0.01f))
        }
    }
    // This nearer ridge is painted after the cottages, so it lands over them wherever the two
    // overlap.
    ridge(h * 0.66f, h * 0.022f, 2.3f, Color.White, 0.16f, 1.6f)
    // 地面雪点
    for (i in 0 until 28) {
        // 28 snow points are scattered across the whole width and between 0.5h and 0.68h, each
        // with its own radius and alpha seed.
        drawCircle(Color.White, w * (0.0016f + rnd(897, i) * 0.0026f), Offset(w * rnd(899, i), h * (0.5f + rnd(901, i) * 0.18f)), alpha = 0.26f + rnd(903, i) * 0.38f)
    }
}

/** 海岸孤灯：海平线 + 灯塔光柱 */
fun DrawScope.drawLighthouse(p: ScenePalette) {
    val w = size.width; val h = size.height
    val horizon = h * 0.50f
    starField(831, 44, 0.52f, 0f, false)
    // 海面
    drawRect(Brush.verticalGradient(listOf(p.b.copy(alpha = 0.6f), p.ink.copy(alpha = 0.85f)), horizon, h),
        topLeft = Offset(0f, horizon), size = Size(w, h - horizon))
    // 海平线
    drawLine(Color.White.copy(alpha = 0.18f), Offset(0f, horizon), Offset(w, horizon), strokeWidth = h * 0.0025f)
    // 灯塔位置
    val tx = w * 0.70f; val base = h * 0.62f; val topY = h * 0.30f
    // The tower tapers from ±bodyW at its base (0.62h) to ±topHalfW at 0.30h; beamY is the lamp
    // centre, just above the top.
    val bodyW = w * 0.038f
    val topHalfW = w * 0.026f
    val beamY = topY - h * 0.012f
    // 光柱
    for ((dir, a) in listOf(-1f to 0.26f, 1f to 0.62f)) {
        val beam = Path().apply {
            moveTo(tx, beamY)
            lineTo(tx + dir * w * 0.46f, beamY - h * 0.11f)
            lineTo(tx + dir * w * 0.46f, beamY + h * 0.075f)
            close()
        }
        // The gradient runs along x from the lamp to the far end of the beam, fading from a to a ×
        // 0.12 midway and to transparent at the tip.
        drawPath(beam, Brush.linearGradient(listOf(p.c.copy(alpha = a), p.c.copy(alpha = a * 0.12f), Color.Transparent), Offset(tx, beamY), Offset(tx + dir * w * 0.46f, beamY)))
    }
    // The beams come before the ridge and the tower, so both paint over the beam origins.
    ridge(h * 0.635f, h * 0.024f, 2.9f, p.a, 0.95f, 1.1f)
    // 塔身
    val body = Path().apply {
        moveTo(tx - bodyW, base)
        lineTo(tx - topHalfW, topY)
        lineTo(tx + topHalfW, topY)
        lineTo(tx + bodyW, base)
        close()
    }
    drawPath(body, p.a)
    drawLine(Color.White.copy(alpha = 0.2f), Offset(tx + topHalfW * 0.72f, topY + h * 0.01f), Offset(tx + bodyW * 0.72f, base - h * 0.01f), strokeWidth = w * 0.0026f)
    // The gallery slab is 2.7·topHalfW wide, overhanging the tower top by 0.35·topHalfW on each
    // side.
    drawRect(p.a, topLeft = Offset(tx - topHalfW * 1.35f, topY - h * 0.004f), size = Size(topHalfW * 2.7f, h * 0.010f))
    // 灯头光
    softGlow(tx, beamY, w * 0.11f, p.c, 0.85f)
    drawCircle(Color.White.copy(alpha = 0.95f), w * 0.012f, Offset(tx, beamY))
    // 海面倒影短横纹
    for (i in 0 until 12) {
        // Dashes run from the horizon (i=0: half-width 0.012w, alpha 0.34) to 0.30h below it
        // (i=11: half-width 0.057w, alpha ≈ 0.10), widening and fading under the lamp.
        val yy = horizon + h * 0.30f * (i / 11f)
        val hw = w * (0.012f + 0.045f * (i / 11f))
        drawLine(p.c.copy(alpha = (0.34f * (1f - i / 11f * 0.7f))), Offset(tx - hw, yy), Offset(tx + hw, yy), strokeWidth = h * 0.0045f)
    }
}

/** 星湖：湖面 + 倒影星点 + 满天星 */
fun DrawScope.drawLakeStars(p: ScenePalette) {
    val w = size.width; val h = size.height
    val horizon = h * 0.42f
    starField(841, 86, 0.88f, 0f, false)
    // 斜向的一串淡光晕
    for (i in 0 until 7) {
        val t = i / 6f
        // Seven glows step diagonally from (0.10w, 0.44h) to (0.90w, 0.12h); the sine makes the
        // radius 0.13w at both ends and peak at 0.20w in the middle.
        softGlow(w * (0.10f + 0.80f * t), h * (0.44f - 0.32f * t), w * (0.13f + sin(t * PI.toFloat()) * 0.07f), p.c, 0.14f)
    }
    // 湖面（深色 → 更暗）
    drawRect(Brush.verticalGradient(listOf(p.b.copy(alpha = 0.7f), p.ink.copy(alpha = 0.9f)), horizon, h),
        topLeft = Offset(0f, horizon), size = Size(w, h - horizon))
    // 湖面微光星点（倒影）
    for (i in 0 until 48) {
        drawCircle(Color.White, w * (0.0016f + rnd(923, i) * 0.0034f), Offset(w * rnd(911, i), horizon + rnd(919, i) * (h * 0.34f)), alpha = 0.2f + rnd(929, i) * 0.38f)
    }
    // 水平如镜的波纹
    for (i in 0 until 14) {
        // Ripples are centred on 0.5w and widen from a half-width of 0.10w at the horizon to 0.44w
        // at 0.36h below it, while alpha falls from 0.12 to 0.048.
        val yy = horizon + (h * 0.36f) * (i / 13f)
        val hw = w * (0.10f + 0.34f * (i / 13f))
        drawLine(p.c.copy(alpha = (0.12f * (1f - i / 13f * 0.6f))), Offset(w * 0.5f - hw, yy), Offset(w * 0.5f + hw, yy), strokeWidth = h * 0.003f)
    }
    // Drawn last, so the horizon line sits over the glows, the lake and the first ripple.
    drawLine(Color.White.copy(alpha = 0.16f), Offset(0f, horizon), Offset(w, horizon), strokeWidth = h * 0.0025f)
}

/** 动画星轨：绕天极旋转的弧线 + 闪烁星点，下方山脊剪影。 */
fun DrawScope.drawStarTrails(t: Float, p: ScenePalette) {
    val w = size.width; val h = size.height
    // The glow, the bright dot and every trail arc share this centre as the pole.
    val cx = w * 0.58f; val cy = h * 0.06f
    softGlow(cx, cy, w * 0.24f, p.c, 0.24f)
    drawCircle(Color.White.copy(alpha = 0.88f), w * 0.01f, Offset(cx, cy))
    // 背景星点
    starField(851, 26, 0.45f, t, true)
    // 动态星轨：半透明弧线随 t 绕中心旋转
    for (i in 0 until 34) {
        val r = w * (0.14f + rnd(861, i) * 0.85f)
        // Start angles advance 26 degrees per unit of t and wrap at 360, so all arcs turn together
        // at one rate from scattered starting angles.
        val base = (rnd(867, i) * 360f + t * 26f) % 360f
        val sweep = 16f + rnd(869, i) * 42f
        // Because useCenter is false and the style is a Stroke, each arc is an open curve; its 2r
        // bounding square puts it on a circle of radius 0.14w to 0.99w around the pole.
        drawArc(Color.White.copy(alpha = 0.14f + rnd(871, i) * 0.42f), base, sweep, false,
            topLeft = Offset(cx - r, cy - r), size = Size(r * 2f, r * 2f),
            style = Stroke(width = h * (0.0018f + rnd(877, i) * 0.0018f)))
    }
    // 近处山脊剪影
    ridge(h * 0.64f, h * 0.024f, 1.7f, p.ink, 0.92f, 1.3f, p.c.copy(alpha = 0.22f))
}

/** 月下水波：月亮 + 水面倒影横纹 + 扩散的涟漪圈。 */
fun DrawScope.drawMoonRipple(t: Float, p: ScenePalette) {
    val w = size.width; val h = size.height
    val horizon = h * 0.42f
    val moonX = w * 0.62f; val moonY = h * 0.18f
    softGlow(moonX, moonY, w * 0.34f, p.c, 0.42f)
    drawCircle(Color.White.copy(alpha = 0.9f), w * 0.040f, Offset(moonX, moonY))
    starField(881, 34, 0.45f, 0f, false)

    drawRect(Brush.verticalGradient(listOf(p.b.copy(alpha = 0.65f), p.ink.copy(alpha = 0.88f)), horizon, h),
        topLeft = Offset(0f, horizon), size = Size(w, h - horizon))

    // Rows run from the horizon to 0.36h below it, widening from a half-span of 0.016w to 0.076w
    // and fading from alpha 0.58 to about 0.19.
    val ripplePhase = t * 1.1f
    for (i in 0 until 16) {
        val row = i / 15f
        val yy = horizon + (h * 0.36f) * row
        val span = w * (0.016f + row * 0.060f)
        // warp swings between 0.30 and 1.00, and each row lags the one above by 0.18 of a cycle,
        // so the squeeze travels down the reflection and repeats every 1/1.1 units of t.
        val warp = sin((ripplePhase + i * 0.18f) * TWO_PI) * 0.35f + 0.65f
        drawLine(p.c.copy(alpha = (0.58f * (1f - row * 0.68f))), Offset(moonX - span * warp, yy), Offset(moonX + span * warp, yy), strokeWidth = h * 0.005f)
    }
    repeat(3) { i ->
        val local = ((t * 1.2f) + i / 3f) % 1f
        val cx = w * (0.30f + rnd(883, i) * 0.40f)
        val cy = horizon + (h * 0.30f) * (0.28f + rnd(887, i) * 0.60f)
        val rx = w * (0.03f + rnd(889, i) * 0.05f) * (0.4f + local * 1.7f)
        val ry = rx * 0.26f
        drawOval(p.c.copy(alpha = (1f - local) * 0.42f), topLeft = Offset(cx - rx, cy - ry), size = Size(rx * 2f, ry * 2f), style = Stroke(width = h * 0.003f))
    }
    drawLine(Color.White.copy(alpha = 0.14f), Offset(0f, horizon), Offset(w, horizon), strokeWidth = h * 0.0025f)
}


/**
 * 城市夜间交通：楼群剪影 + 随机亮起的窗 + 双向流动的车灯。
 */
fun DrawScope.drawNightTraffic(t: Float, p: ScenePalette) {
    val w = size.width; val h = size.height

    val horizon = h * 0.54f
    starField(891, 28, 0.42f, 0f, false)
    drawRect(Brush.verticalGradient(listOf(Color.Transparent, p.c.copy(alpha = 0.30f)), h * 0.16f, horizon),
        topLeft = Offset(0f, h * 0.16f), size = Size(w, horizon - h * 0.16f))

    // 建筑轮廓，窗灯随机亮起。
    run {
        // Buildings are laid left to right from just past the left edge, with a 0.01w gap after
        // each, until x passes w or 16 buildings are drawn.
        var x = -w * 0.04f
        var i = 0
        while (x < w && i < 16) {
            val bw = w * (0.07f + rnd(893, i) * 0.06f)
            val bh = h * (0.09f + rnd(897, i) * 0.24f)
            // The body ends at its base on the horizon, where the road gradient drawn next
            // begins.
            drawRect(p.a.copy(alpha = 0.72f), topLeft = Offset(x, horizon - bh), size = Size(bw, bh))
            // One column fits per 0.024w and one row per 0.030h, with at least one of each; a
            // 0.10w × 0.20h building gets 4 columns (≈ 4.2) and 6 rows (≈ 6.7).
            val cols = (bw / (w * 0.024f)).toInt().coerceAtLeast(1)
            val rows = (bh / (h * 0.030f)).toInt().coerceAtLeast(1)
            for (cc in 0 until cols) for (rr in 0 until rows) {
                // A cell lights when its value exceeds 0.50; the seed mixes the column and row,
                // and lit panes get alpha 0.45 + rnd × 0.5.
                if (rnd(901 + cc * 7 + rr * 13, i) > 0.50f) {
                    val tw = 0.45f + rnd(907 + cc, rr) * 0.5f
                    drawRect(p.c.copy(alpha = tw), topLeft = Offset(x + bw * 0.16f + cc * (bw * 0.74f / cols), horizon - bh + h * 0.010f + rr * (h * 0.028f)), size = Size(bw * 0.10f, h * 0.010f))
                }
            }
            x += bw + w * 0.010f
            i++
        }
    }

    // 路面反光渐变
    drawRect(Brush.verticalGradient(listOf(p.b.copy(alpha = 0.9f), p.b.copy(alpha = 0.3f), Color.Transparent), horizon, h * 0.72f),
        topLeft = Offset(0f, horizon), size = Size(w, h * 0.18f))

    repeat(16) { i ->
        val dir = if (i % 2 == 0) 1f else -1f
        val speed = (if (dir > 0f) 0.22f else -0.18f) + rnd(911, i) * (if (dir > 0f) 0.16f else -0.14f)
        // Kotlin's % keeps the sign of the dividend, so a negative left-bound phase is shifted up
        // by 1.3; for example, 0.5 − 0.25 × 4 = −0.5 becomes 0.8, which gives x = 0.65w.
        var phase = (rnd(919, i) + speed * t) % 1.3f
        if (phase < 0f) phase += 1.3f
        val x = w * (-0.15f + phase)
        val y = horizon + h * (0.012f + rnd(923, i) * 0.10f)
        // len carries the sign of dir, so x − len places the fading trail behind the car in either
        // direction.
        val len = w * 0.16f * dir
        val head = if (dir > 0f) Color.White else Color(0xFFFF6B5E)
        drawLine(Brush.linearGradient(listOf(head.copy(alpha = 0.72f), Color.Transparent), Offset(x, y), Offset(x - len, y)),
            start = Offset(x, y), end = Offset(x - len, y), strokeWidth = h * 0.0055f)
        softGlow(x, y, w * 0.03f, head, 0.8f)
        drawCircle(Color.White.copy(alpha = if (dir > 0f) 0.95f else 0.55f), w * 0.009f, Offset(x, y))
        drawCircle(head, w * 0.014f, Offset(x, y), alpha = 0.45f)
    }
}

/** 雪夜纷落：飘落的雪花 + 雪地山脊。 */
fun DrawScope.drawSnowFall(t: Float, p: ScenePalette) {
    val w = size.width; val h = size.height
    starField(931, 20, 0.30f, 0f, false)
    softGlow(w * 0.70f, h * 0.16f, w * 0.4f, p.c, 0.20f)
    repeat(64) { i ->
        val fall = 0.32f + rnd(937, i) * 0.42f
        // y advances by fall × t and wraps every 0.78 of the height, so flakes restart at the top;
        // with rnd 0.5, fall 0.5 and t 1, 1.0 % 0.78 gives y = 0.22h.
        val y = ((rnd(941, i) + t * fall) % 0.78f) * h
        // The sideways sway of ±0.028w repeats every 1.25 units of t, and each flake has its own
        // phase.
        val x = w * rnd(947, i) + sin((t * 0.8f + rnd(943, i)) * TWO_PI) * w * 0.028f
        val r = w * (0.0018f + rnd(953, i) * 0.0034f)
        drawCircle(Color.White, r, Offset(x, y), alpha = 0.34f + rnd(957, i) * 0.58f)
    }
    ridge(h * 0.70f, h * 0.028f, 1.3f, p.a, 0.50f, 1.4f)
    ridge(h * 0.725f, h * 0.024f, 1.3f, Color.White, 0.18f, 1.4f)
}

/** 云中月：月亮 + 随时间飘移的云团。 */
fun DrawScope.drawCloudMoon(t: Float, p: ScenePalette) {
    val w = size.width; val h = size.height
    val cx = w * 0.58f; val cy = h * 0.22f
    softGlow(cx, cy, w * 0.42f, p.c, 0.45f)
    drawCircle(Color.White.copy(alpha = 0.9f), w * 0.044f, Offset(cx, cy))
    repeat(7) { i ->
        val speed = 0.05f + rnd(961, i) * 0.09f
        // The position in widths wraps every 1.4 and is shifted by −0.2, so each cloud crosses
        // from −0.2w to 1.2w; a cloud with speed 0.1 loops every 14 units of t.
        val px = w * (((rnd(967, i) + t * speed) % 1.4f) - 0.2f)
        val py = h * (0.10f + rnd(971, i) * 0.26f)
        val s = w * (0.13f + rnd(977, i) * 0.12f)
        // Each cloud is built from five overlapping glows: two broad ones in p.b, two smaller ones
        // in p.a, and a faint p.c highlight raised 0.3s toward the top.
        softGlow(px, py + s * 0.12f, s * 1.05f, p.b, 0.80f)
        softGlow(px - s * 0.35f, py + s * 0.05f, s * 0.8f, p.b, 0.70f)
        softGlow(px + s * 0.30f, py, s * 0.72f, p.a, 0.62f)
        softGlow(px - s * 0.55f, py + s * 0.1f, s * 0.55f, p.a, 0.55f)
        // 云团上缘的淡淡亮光
        softGlow(px + s * 0.1f, py - s * 0.3f, s * 0.42f, p.c, 0.14f)
    }
    ridge(h * 0.64f, h * 0.026f, 1.1f, p.ink, 0.90f, 1.3f, p.c.copy(alpha = 0.18f))
}

/**
 * 夜海波浪：月亮 + 起伏的波纹线 + 水面光点。
 */
fun DrawScope.drawNightWaves(t: Float, p: ScenePalette) {
    val w = size.width; val h = size.height
    val horizon = h * 0.42f

    starField(981, 34, 0.45f, 0f, false)
    softGlow(w * 0.34f, h * 0.17f, w * 0.3f, p.c, 0.28f)
    drawCircle(Color.White.copy(alpha = 0.72f), w * 0.024f, Offset(w * 0.34f, h * 0.17f))

    drawRect(Brush.verticalGradient(listOf(p.b.copy(alpha = 0.62f), p.ink.copy(alpha = 0.92f)), horizon, h),
        topLeft = Offset(0f, horizon), size = Size(w, h - horizon))

    repeat(9) { row ->
        val y = horizon + h * 0.40f * (0.06f + row / 8f * 0.94f)
        val amp = h * (0.004f + row / 8f * 0.014f)
        val freq = 1.1f + row / 8f
        val flow = t * (0.55f + row / 8f * 0.3f)
        val path = Path()
        val steps = 26
        // Each row is a polyline of 27 points from x = 0 to x = w; the first point starts the path
        // and the rest join it with lineTo.
        repeat(steps + 1) { s ->
            val px = w * (s / steps.toFloat())
            val py = y + sin((s / steps.toFloat() * freq + flow + row * 0.12f) * TWO_PI) * amp
            if (s == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        drawPath(path, p.c.copy(alpha = 0.24f + row / 8f * 0.30f), style = Stroke(width = h * (0.0022f + row / 8f * 0.0026f)))
    }
    repeat(24) { i ->
        val x = w * (0.04f + 0.92f * rnd(987, i))
        val y = horizon + h * 0.40f * (0.30f + 0.66f * rnd(983, i))
        drawCircle(Color.White, w * (0.0014f + rnd(991, i) * 0.0028f), Offset(x, y), alpha = 0.24f + rnd(997, i) * 0.42f)
    }
}
