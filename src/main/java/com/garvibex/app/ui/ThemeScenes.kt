/*
 * Paints full-canvas decorative backdrops from Compose draw calls: a few small helpers draw glows,
 * wave-shaped ridge silhouettes, mist bands, clouds, petals and star fields. `paintScene` chooses
 * one branch per `SceneKind` and stacks those helpers back to front, so later calls cover earlier
 * ones. Each position, size and alpha is a fraction of the canvas size, and each per-item
 * variation comes from the pure hash `rnd`. Because of that, a scene lays out the same way on
 * every frame, and only the branches that use `t` move. Some kinds are handed off to separate
 * painter functions, and only some of those receive `t`.
 */
package com.garvibex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Procedural, seeded background scenes.
 *
 * No bitmaps: every scene is drawn with Compose primitives (soft radial glows,
 * silhouette ridges, mist bands, cloud blobs, petals, rain), and the animated
 * scenes are driven by a single normalized time `t`.
 */
fun DrawScope.softGlow(cx: Float, cy: Float, radius: Float, color: Color, alpha: Float) {
    // Returns early for a sub-pixel radius or a non-positive alpha, so callers can pass a computed
    // alpha that falls to zero without issuing a draw.
    if (radius <= 1f || alpha <= 0f) return
    // The four colors are spaced evenly along the radius with no explicit stops; for example,
    // alpha 0.5 gives 0.5 at the center, 0.275 a third out, 0.09 two thirds out and transparent at
    // the edge.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(
                color.copy(alpha = alpha),
                color.copy(alpha = alpha * 0.55f),
                color.copy(alpha = alpha * 0.18f),
                Color.Transparent,
            ),
            center = Offset(cx, cy),
            radius = radius,
        ),
        radius = radius,
        center = Offset(cx, cy),
    )
}

/**
 * Fills the region between a smoothed sine curve and the bottom of the canvas; `baseline` is the
 * curve's mean y, `amplitude` its swing, `waves` the number of full cycles across the width and
 * `phase` a shift in radians; an optional `rim` strokes only the curve.
 */
fun DrawScope.ridge(
    baseline: Float,
    amplitude: Float,
    phase: Float,
    color: Color,
    alpha: Float,
    waves: Float = 1.6f,
    rim: Color? = null,
) {
    val w = size.width
    val h = size.height
    // Twenty samples across the width; the quadratic smoothing below keeps the silhouette rounded
    // despite the low count.
    val steps = 20
    val path = Path()
    var px = 0f
    // The starting point matches sample 0, where theta reduces to `phase`.
    var py = baseline + sin(phase) * amplitude
    path.moveTo(px, py)
    for (i in 1..steps) {
        val x = w * (i / steps.toFloat())
        // Example: with waves 1.6, sample 10 (halfway) has theta = 2π·1.6·0.5 + phase = 1.6π +
        // phase.
        val theta = 2f * PI.toFloat() * waves * (i / steps.toFloat()) + phase
        val y = baseline + sin(theta) * amplitude
        // The previous sample is the control point and the curve ends at the midpoint of the
        // previous and current samples, so the path passes through midpoints and lags half a step
        // behind the samples.
        path.quadraticBezierTo(px, py, (px + x) / 2f, (py + y) / 2f)
        px = x; py = y
    }
    // After the loop the path ends at the midpoint of the last two samples; this segment carries
    // it to the final sample on the right edge.
    path.lineTo(w, py)
    // The closed fill is built on a copy of the outline, so the open `path` can still be stroked
    // as a rim without tracing the bottom and side edges.
    val fill = Path().apply {
        addPath(path)
        lineTo(w, h); lineTo(0f, h); close()
    }
    drawPath(fill, color = color, alpha = alpha)
    if (rim != null) {
        // The rim width scales with height (0.4% of h), and the 0.55 alpha is applied on top of
        // the rim color's own alpha.
        drawPath(path, color = rim, alpha = 0.55f, style = Stroke(width = h * 0.004f))
    }
}

/**
 * Fades from transparent at the top edge to `color` at `cy` and back to transparent at the bottom
 * edge, across the full width, so the band has no hard edges.
 */
fun DrawScope.mistBand(cy: Float, height: Float, color: Color, alpha: Float) {
    drawRect(
        brush = Brush.verticalGradient(
            listOf(
                Color.Transparent,
                color.copy(alpha = alpha),
                Color.Transparent
            ),
            startY = cy - height / 2f,
            endY = cy + height / 2f,
        ),
        topLeft = Offset(0f, cy - height / 2f),
        size = Size(size.width, height),
    )
}

/**
 * The lobe radius scales with canvas width; for example, width 1000 and scale 1.2 give r = 126.
 * The three shaded lobes sit lower (positive y offsets) and are drawn first, and the three white
 * lobes cover them, leaving the shade visible only along the underside.
 */
fun DrawScope.cloud(cx: Float, cy: Float, scale: Float, shade: Color, alpha: Float) {
    val r = size.width * 0.105f * scale
    softGlow(cx + r * 0.10f, cy + r * 0.34f, r * 1.08f, shade, alpha * 0.85f)
    softGlow(cx - r * 0.70f, cy + r * 0.26f, r * 0.80f, shade, alpha * 0.65f)
    softGlow(cx + r * 0.75f, cy + r * 0.30f, r * 0.82f, shade, alpha * 0.65f)
    softGlow(cx, cy, r, Color.White, alpha)
    softGlow(cx - r * 0.62f, cy + r * 0.08f, r * 0.74f, Color.White, alpha * 0.96f)
    softGlow(cx + r * 0.68f, cy + r * 0.12f, r * 0.80f, Color.White, alpha * 0.92f)
}

/**
 * Rotation is about the petal's own center, and the gradient is set in unrotated coordinates, so
 * it turns with the oval and runs from full alpha at one corner to half alpha at the opposite one.
 */
fun DrawScope.petal(cx: Float, cy: Float, w: Float, h: Float, deg: Float, color: Color, alpha: Float) {
    withTransform({
        rotate(degrees = deg, pivot = Offset(cx, cy))
    }) {
        drawOval(
            brush = Brush.linearGradient(
                listOf(color.copy(alpha = alpha), color.copy(alpha = alpha * 0.5f)),
                start = Offset(cx - w / 2, cy - h / 2),
                end = Offset(cx + w / 2, cy + h / 2),
            ),
            topLeft = Offset(cx - w / 2, cy - h / 2),
            size = Size(w, h),
        )
    }
}

/**
 * Each star attribute hashes the same index with a different seed offset, so x, y, radius and
 * alpha vary independently; the same seed gives the same field on every frame.
 */
fun DrawScope.starField(seed: Int, count: Int, alphaScale: Float, t: Float, twinkle: Boolean) {
    val w = size.width; val h = size.height
    repeat(count) { i ->
        val x = rnd(seed, i) * w
        // Stars stay in the top 92% of the height.
        val y = rnd(seed + 7, i) * h * 0.92f
        // Radius ranges from 0.14% to 0.46% of the width, and the base alpha below ranges from
        // 0.32 to 0.94.
        val r = w * (0.0014f + rnd(seed + 13, i) * 0.0032f)
        var a = 0.32f + rnd(seed + 21, i) * 0.62f
        if (twinkle) {
            // Each star gets its own phase offset, and squaring the sine keeps the factor between
            // 0.55 and 1.0 with a period of 1 in `t`; for example, a zero sine dims the star to
            // 55% of its base alpha.
            val tw = sin((t + rnd(seed + 31, i)) * 2f * PI.toFloat())
            a *= 0.55f + 0.45f * tw * tw
        }
        // `alphaScale` can push the product past 1, so it is clamped before being used as an
        // alpha.
        drawCircle(Color.White, r, Offset(x, y), (a * alphaScale).coerceIn(0f, 1f))
    }
}

/** Draws [kind] filling the receiver, colored by [p], animated by [t]. */
internal fun DrawScope.paintScene(kind: SceneKind, t: Float, p: ScenePalette) {
    val w = size.width; val h = size.height
    // Within each branch the draw order is the depth order: glows and sky first, far ridges next,
    // nearest elements last.
    when (kind) {
        // Draws nothing, leaving whatever lies behind the canvas.
        SceneKind.NONE -> Unit

        // ---- Day scenes ----
        SceneKind.MIST_HILLS -> {
            // The sun glow sits high on the right, and the ridge baselines step down the canvas
            // from 0.48h to 0.90h to read as receding layers.
            val sun = h * 0.16f
            softGlow(w * 0.80f, sun, w * 0.46f, p.c, 0.55f)
            // Layered mist hills, far → near, with mist bands between layers.
            ridge(h * 0.48f, h * 0.05f, 0.6f, p.a, 0.30f, waves = 1.1f)
            mistBand(h * 0.56f, h * 0.18f, Color.White, 0.42f)
            ridge(h * 0.62f, h * 0.05f, 2.1f, p.b, 0.34f, waves = 1.4f)
            mistBand(h * 0.72f, h * 0.16f, Color.White, 0.38f)
            // The two nearest ridges use the ink color at the lowest alphas in the scene.
            ridge(h * 0.78f, h * 0.045f, 4.2f, p.ink, 0.26f, waves = 1.2f)
            ridge(h * 0.90f, h * 0.035f, 1.2f, p.ink, 0.20f, waves = 1.8f)
        }

        // The three clouds get smaller and fainter lower on the canvas: scale 1.2, 0.95, 0.78 and
        // alpha 0.95, 0.85, 0.68.
        SceneKind.CLEAR_SKY -> {
            softGlow(w * 0.18f, h * 0.12f, w * 0.55f, p.c, 0.50f) // warm sun glow
            cloud(w * 0.72f, h * 0.26f, 1.2f, p.a, 0.95f)
            cloud(w * 0.26f, h * 0.44f, 0.95f, p.a, 0.85f)
            cloud(w * 0.92f, h * 0.58f, 0.78f, p.a, 0.68f)
            ridge(h * 0.88f, h * 0.025f, 0.2f, p.a, 0.18f, waves = 1.2f)
        }

        SceneKind.BLOSSOM -> {
            // Branch + a scatter of soft blooms.
            softGlow(w * 0.22f, h * 0.14f, w * 0.62f, p.c, 0.48f)
            // The branch starts just beyond the left edge and ends at 0.80w, which is the same
            // span the blooms below cover.
            val branch = Path().apply {
                moveTo(-w * 0.04f, h * 0.12f)
                cubicTo(w * 0.24f, h * 0.02f, w * 0.52f, h * 0.16f, w * 0.80f, h * 0.06f)
            }
            drawPath(
                branch,
                color = p.ink.copy(alpha = 0.30f),
                style = Stroke(width = h * 0.008f)
            )
            // Thirteen blooms, with `along` running from 0 to 1. x spans −0.02w to 0.80w, and y
            // follows an arch that rises by up to 0.05h at the middle, plus ±0.055h of jitter; for
            // example, bloom 6 has along 0.5, x = 0.39w and y = 0.06h plus jitter.
            repeat(13) { i ->
                val along = i / 12f
                val bx = w * (-0.02f + along * 0.82f)
                val by = h * (0.11f - sin(along * PI.toFloat()) * 0.05f + (rnd(3, i) - 0.5f) * 0.11f)
                val r = h * (0.020f + rnd(5, i) * 0.014f)
                // Each bloom is a wide faint halo, a brighter core and a small white highlight
                // offset up and to the left.
                softGlow(bx, by, r * 2.6f, p.c, 0.20f)
                softGlow(bx, by, r * 1.15f, p.c, 0.72f)
                softGlow(bx - r * 0.35f, by - r * 0.3f, r * 0.55f, Color.White, 0.55f)
                // Only the even indices (seven of the thirteen) get the two extra side blooms.
                if (i % 2 == 0) {
                    softGlow(bx + r * 1.45f, by + r * 0.70f, r * 0.85f, p.c, 0.55f)
                    softGlow(bx - r * 1.30f, by + r * 0.85f, r * 0.75f, p.c, 0.45f)
                }
            }
            ridge(h * 0.82f, h * 0.03f, 1.1f, p.a, 0.26f, waves = 1.3f)
            // The band is drawn after the ridge and centered just above its baseline, which
            // softens the ridge's top.
            mistBand(h * 0.78f, h * 0.20f, Color.White, 0.40f)
        }

        // The leaves spread from about 0.12w to 0.87w with ±0.03w of jitter, sit between 0.28h and
        // 0.56h, and are tilted 20° to 80°.
        SceneKind.AUTUMN_WOODS -> {
            softGlow(w * 0.72f, h * 0.14f, w * 0.48f, p.c, 0.52f)
            ridge(h * 0.50f, h * 0.06f, 0.9f, p.a, 0.26f, waves = 1.1f)
            ridge(h * 0.64f, h * 0.055f, 3.4f, p.b, 0.32f, waves = 1.4f)
            mistBand(h * 0.72f, h * 0.16f, Color.White, 0.26f)
            ridge(h * 0.80f, h * 0.04f, 1.7f, p.ink, 0.28f, waves = 1.3f)
            // Scattered leaves.
            repeat(6) { i ->
                petal(
                    w * (0.12f + i * 0.15f) + (rnd(9, i) - 0.5f) * w * 0.06f,
                    h * (0.28f + rnd(11, i) * 0.28f),
                    w * 0.048f, h * 0.022f,
                    20f + rnd(13, i) * 60f, p.c, 0.75f
                )
            }
        }

        SceneKind.SNOW_FIELD -> {
            // Tinted sky fading out toward the horizon.
            drawRect(
                Brush.verticalGradient(
                    listOf(p.b.copy(alpha = 0.55f), Color.Transparent),
                    startY = 0f, endY = h * 0.58f,
                )
            )
            // The sun glow sits on top of the sky tint drawn just above it.
            softGlow(w * 0.74f, h * 0.18f, w * 0.42f, p.c, 0.55f)
            // Snow-capped mountains: palette ridges under bright white caps.
            ridge(h * 0.54f, h * 0.05f, 2.6f, p.a, 0.40f, waves = 1.2f)
            ridge(h * 0.70f, h * 0.05f, 0.8f, p.a, 0.32f, waves = 1.1f)
            ridge(h * 0.675f, h * 0.055f, 0.8f, Color.White, 0.90f, waves = 1.1f)
            ridge(h * 0.865f, h * 0.045f, 3.1f, p.a, 0.28f, waves = 1.4f)
            ridge(h * 0.835f, h * 0.045f, 3.1f, Color.White, 0.82f, waves = 1.4f)
            ridge(h * 0.955f, h * 0.026f, 1.4f, p.a, 0.26f, waves = 1.8f)
            // Snow specks on the lower field.
            repeat(30) { i ->
                val sx = rnd(17, i) * w
                // Specks stay in the band from 0.68h to 0.96h.
                val sy = h * (0.68f + rnd(19, i) * 0.28f)
                // Radius ranges from 0.2% to 0.5% of the width, and alpha from 0.6 to 1.0.
                drawCircle(Color.White, w * (0.002f + rnd(23, i) * 0.003f), Offset(sx, sy), 0.6f + rnd(29, i) * 0.4f)
            }
        }

        SceneKind.SEASIDE -> {
            // Glowing sun above the horizon line.
            val horizon = h * 0.46f
            // The glow and the white disc share a center 0.10h above the horizon.
            softGlow(w * 0.5f, horizon - h * 0.10f, w * 0.55f, p.c, 0.6f)
            drawCircle(Color.White.copy(alpha = 0.55f), w * 0.055f, Offset(w * 0.5f, horizon - h * 0.10f))
            // Sea below, depth-shaded.
            drawRect(
                Brush.verticalGradient(
                    listOf(p.b.copy(alpha = 0.52f), p.a.copy(alpha = 0.62f)),
                    startY = horizon, endY = h,
                ),
                topLeft = Offset(0f, horizon), size = Size(w, h - horizon),
            )
            // Bright horizon highlight line.
            drawLine(Color.White.copy(alpha = 0.45f), Offset(0f, horizon), Offset(w, horizon), strokeWidth = h * 0.004f)
            // Receding sunlight path on the water.
            repeat(20) { i ->
                val depth = i / 19f
                // Line i lies at depth i/19, reaching 92% of the way down the water; half-width
                // grows from 0.05w to 0.31w while alpha falls from 0.42 to 0.084. Example: i = 19
                // gives depth 1, reach 0.31w and alpha 0.084.
                val y = horizon + (h - horizon) * depth * 0.92f
                val reach = w * (0.05f + depth * 0.26f)
                val a = (1f - depth * 0.8f) * 0.42f
                // The left and right extents are scaled by separate hash values, so each glint is
                // off-center.
                drawLine(
                    Color.White.copy(alpha = a),
                    Offset(w * 0.5f - rnd(31, i) * reach, y),
                    Offset(w * 0.5f + reach * rnd(37, i), y),
                    strokeWidth = h * 0.005f,
                )
            }
            ridge(h * 0.93f, h * 0.025f, 0.7f, p.c, 0.35f, waves = 1.2f) // far headland
        }

        SceneKind.CLOUD_DRIFT -> {
            softGlow(w * 0.24f, h * 0.14f, w * 0.52f, p.c, 0.52f)
            // Each cloud moves at 0.35 to 0.85 canvas-widths per unit of `t`.
            repeat(5) { i ->
                val speed = 0.35f + rnd(41, i) * 0.5f
                // Position cycles over 1.5 widths shifted left by 0.25, so each cloud runs from
                // 25% off the left edge to 25% off the right edge before wrapping out of view.
                // Example: start 0.5, speed 0.5, t 1 gives (0.75 + 0.5) % 1.5 − 0.25 = 1.0, the
                // right edge.
                val x = ((rnd(43, i) * 1.5f + t * speed) % 1.5f - 0.25f) * w
                // Cloud heights span 0.14h to 0.66h, and scales span 0.85 to 1.40.
                cloud(x, h * (0.14f + rnd(47, i) * 0.52f), 0.85f + rnd(53, i) * 0.55f, p.a, 0.88f)
            }
        }

        SceneKind.PETAL_FALL -> {
            softGlow(w * 0.30f, h * 0.12f, w * 0.58f, p.c, 0.42f)
            // Sixteen petals, each falling at 0.55 to 1.10 canvas-heights per unit of `t`.
            repeat(16) { i ->
                val speed = 0.55f + rnd(61, i) * 0.55f
                // The cycle runs to 1.12 rather than 1, so a petal falls past the bottom edge
                // before it wraps back to the top.
                val yNorm = (rnd(67, i) + t * speed) % 1.12f
                val xBase = rnd(59, i)
                // Horizontal sway of ±0.035w, repeating 1.6 times per unit of `t`, with a
                // per-petal phase.
                val sway = sin((t * 1.6f + rnd(71, i)) * 2f * PI.toFloat()) * w * 0.035f
                // The angle starts at 24° times the index and adds 0.5 to 1.5 turns per unit of
                // `t`; for example, petal 2 at t = 0 sits at 48°.
                petal(
                    xBase * w + sway, yNorm * h,
                    w * (0.036f + rnd(73, i) * 0.020f), h * (0.016f + rnd(79, i) * 0.010f),
                    deg = 24f * i + 360f * t * (0.5f + rnd(83, i)), p.c, 0.80f
                )
            }
            ridge(h * 0.90f, h * 0.025f, 1.4f, p.a, 0.22f, waves = 1.3f)
        }

        SceneKind.SUN_DUST -> {
            // A diagonal white wash from the top-left, fading out before the bottom-right corner.
            drawRect(
                Brush.linearGradient(
                    listOf(Color.White.copy(alpha = 0.42f), Color.White.copy(alpha = 0.06f), Color.Transparent),
                    start = Offset(w * 0.06f, -h * 0.05f), end = Offset(w * 0.80f, h * 0.85f),
                )
            )
            softGlow(w * 0.14f, h * 0.08f, w * 0.46f, p.c, 0.55f)
            repeat(24) { i ->
                val yNorm = ((rnd(89, i) - t * (0.2f + rnd(97, i) * 0.25f)) % 1.05f + 1.05f) % 1.05f
                val drift = sin((t + rnd(103, i)) * 2f * PI.toFloat()) * w * 0.020f
                // Alpha pulses between 0.35 and 1.0 and is then scaled by 0.95 in the draw call.
                val a = 0.35f + 0.65f * (0.5f + 0.5f * sin((t * 1.4f + rnd(107, i)) * 2f * PI.toFloat()))
                drawCircle(
                    Color.White, w * (0.0026f + rnd(109, i) * 0.0056f),
                    Offset(rnd(101, i) * w + drift, yNorm * h), a * 0.95f
                )
            }
        }

        SceneKind.LIGHT_RAIN -> {
            softGlow(w * 0.62f, h * 0.16f, w * 0.52f, p.c, 0.34f)
            ridge(h * 0.70f, h * 0.05f, 2.2f, p.a, 0.26f, waves = 1.2f)
            mistBand(h * 0.80f, h * 0.22f, Color.White, 0.34f)
            repeat(34) { i ->
                val speed = 1.6f + rnd(113, i) * 1.2f
                // Drops fall at 1.6 to 2.8 heights per unit of `t`, and the 1.15 cycle lets each
                // streak clear the bottom edge before it wraps.
                val y = ((rnd(127, i) + t * speed) % 1.15f) * h
                // Subtracting 0.1·y slants the drop paths leftward as they fall. The 1.1 spread
                // starts some drops past the right edge, so the slanted field still reaches the
                // right side lower down.
                val x = rnd(131, i) * w * 1.1f - y * 0.10f
                val len = h * (0.045f + rnd(137, i) * 0.045f)
                // The streak runs downward and slightly left (0.22 of its length), matching the
                // slant of the path.
                drawLine(
                    p.ink.copy(alpha = 0.30f + rnd(139, i) * 0.30f),
                    Offset(x, y), Offset(x - len * 0.22f, y + len),
                    strokeWidth = w * 0.003f,
                )
            }
        }

        // ---- Night scenes ----
        SceneKind.STARRY -> {
            // `t` = 0 with twinkle off gives a still star field.
            starField(11, 90, 0.95f, 0f, false)
            softGlow(w * 0.28f, h * 0.22f, w * 0.58f, p.c, 0.16f) // nebula wash
            val moon = Offset(w * 0.80f, h * 0.16f)
            softGlow(moon.x, moon.y, w * 0.18f, p.c, 0.38f)
            drawCircle(Color.White.copy(alpha = 0.85f), w * 0.030f, moon)
        }

        SceneKind.CITY_NIGHT -> {
            val ground = h * 0.80f
            // City glow above the skyline.
            val glowTop = h * 0.40f
            // A warm wash that grows toward the ground line, behind the stars and buildings.
            drawRect(
                Brush.verticalGradient(
                    listOf(Color.Transparent, p.c.copy(alpha = 0.32f)),
                    startY = glowTop, endY = ground,
                ),
                topLeft = Offset(0f, glowTop), size = Size(w, ground - glowTop),
            )
            starField(23, 34, 0.60f, 0f, false)
            // Two depth layers of building silhouettes + lit windows.
            repeat(2) { layer ->
                var x = -w * 0.05f
                // `idx` numbers the buildings within a layer, so each building hashes its own
                // width and height.
                var idx = 0
                // Buildings are laid left to right from just off the left edge until x passes the
                // width.
                while (x < w) {
                    val bw = w * (0.07f + rnd(149 + layer, idx) * 0.06f)
                    // Layer 0 is the far row, taller (base 0.16h) and fainter (alpha 0.30); layer
                    // 1 is the near row, base 0.06h and alpha 0.55. Both add up to 0.26h at
                    // random. Example: a hash of 0.5 gives width 0.10w.
                    val bh = h * ((if (layer == 0) 0.16f else 0.06f) + rnd(151 + layer, idx) * 0.26f)
                    val fade = if (layer == 0) 0.30f else 0.55f
                    // The extra 0.20h below the ground line (0.80h + 0.20h = h) carries each
                    // building to the bottom of the canvas.
                    drawRect(p.ink.copy(alpha = fade), Offset(x, ground - bh), Size(bw, bh + h * 0.20f))
                    if (layer == 1) { // warm windows on the near layer
                        // Window columns are the building width divided by 0.022w, and rows are
                        // its height divided by 0.030h, each at least 1; for example, a 0.10w
                        // building gets 4 columns.
                        val cols = (bw / (w * 0.022f)).toInt().coerceAtLeast(1)
                        val rows = (bh / (h * 0.030f)).toInt().coerceAtLeast(1)
                        // Each window is lit when its hash of column, row and building index
                        // exceeds 0.5.
                        repeat(cols) { cx -> repeat(rows) { cy ->
                            if (rnd(157 + cx * 7 + cy * 13, idx) > 0.5f) {
                                // Window brightness depends only on the window's column and row,
                                // not on the building index. Windows start 14% in from the
                                // building's left and are spaced 0.78·bw/cols apart across and
                                // 0.028h apart down.
                                drawRect(
                                    p.c.copy(alpha = 0.45f + rnd(163, cy * 5 + cx) * 0.45f),
                                    Offset(
                                        x + bw * 0.14f + cx * (bw * 0.78f / cols),
                                        ground - bh + h * 0.012f + cy * (h * 0.028f)
                                    ),
                                    Size(bw * 0.10f, h * 0.011f),
                                )
                            }
                        } }
                    }
                    // Advances by the building width plus a 1.2%-of-width gap.
                    x += bw + w * 0.012f
                    idx++
                }
            }
        }

        // The ridges grow more opaque toward the front (0.34, 0.55, 0.85), and their rim strokes
        // grow fainter (0.35, 0.30, 0.22).
        SceneKind.MOON_VALLEY -> {
            val moon = Offset(w * 0.70f, h * 0.24f)
            softGlow(moon.x, moon.y, w * 0.36f, p.c, 0.42f)
            drawCircle(Color.White.copy(alpha = 0.9f), w * 0.055f, moon)
            starField(29, 40, 0.55f, 0f, false)
            // Moonlit ridges (rim-lit silhouettes).
            ridge(h * 0.58f, h * 0.05f, 1.4f, p.a, 0.34f, waves = 1.1f, rim = p.c.copy(alpha = 0.35f))
            mistBand(h * 0.66f, h * 0.16f, Color.White, 0.10f)
            ridge(h * 0.74f, h * 0.045f, 3.8f, p.b, 0.55f, waves = 1.3f, rim = p.c.copy(alpha = 0.30f))
            ridge(h * 0.88f, h * 0.035f, 0.6f, p.ink, 0.85f, waves = 1.2f, rim = p.c.copy(alpha = 0.22f))
        }

        SceneKind.NIGHT_SEA -> {
            // Sky band + moon, water below with a moon track.
            val horizon = h * 0.50f
            // `moonX` is shared by the moon and the track below, so the reflection lines up under
            // the moon.
            val moonX = w * 0.42f
            val moonY = h * 0.24f
            softGlow(moonX, moonY, w * 0.32f, p.c, 0.38f)
            drawCircle(Color.White.copy(alpha = 0.8f), w * 0.04f, Offset(moonX, moonY))
            drawRect(
                Brush.verticalGradient(
                    listOf(p.b.copy(alpha = 0.55f), p.ink.copy(alpha = 0.75f)),
                    startY = horizon, endY = h,
                ),
                topLeft = Offset(0f, horizon), size = Size(w, h - horizon),
            )
            // Moon track on the water.
            repeat(16) { i ->
                val depth = i / 15f
                // Sixteen lines from the horizon to the bottom. Each is centered on the moon's x,
                // widens from ±0.02w to ±0.10w and fades from 0.55 to 0.165 alpha.
                val y = horizon + (h - horizon) * depth
                val reach = w * (0.02f + depth * 0.08f)
                drawLine(
                    p.c.copy(alpha = (1f - depth * 0.7f) * 0.55f),
                    Offset(moonX - reach, y), Offset(moonX + reach, y),
                    strokeWidth = h * 0.005f,
                )
            }
            starField(33, 30, 0.5f, 0f, false)
        }

        SceneKind.MILKY_WAY -> {
            // Milky-way arc: soft star cloud along a diagonal band.
            repeat(9) { i ->
                val f = i / 8f
                // Nine glows along a diagonal from (0.04w, 0.70h) up to (0.96w, 0.18h). Their
                // radius bulges in the middle, reaching 0.26w at f = 0.5.
                val cx = w * (0.04f + f * 0.92f)
                val cy = h * (0.70f - f * 0.52f)
                softGlow(cx, cy, w * (0.16f + sin(f * PI.toFloat()) * 0.10f), p.c, 0.16f)
            }
            starField(37, 70, 0.85f, 0f, false)
            // Brighter star cloud clumps along the arc.
            repeat(50) { i ->
                val f = rnd(167, i)
                val cx = w * (0.06f + f * 0.88f)
                // The bright specks follow the same diagonal as the glows, with ±0.06h of vertical
                // scatter.
                val cy = h * (0.72f - f * 0.54f + (rnd(173, i) - 0.5f) * 0.12f)
                drawCircle(Color.White, w * (0.0014f + rnd(179, i) * 0.003f), Offset(cx, cy), 0.4f + rnd(181, i) * 0.5f)
            }
        }

        SceneKind.NIGHT_HILLS -> {
            // Ridges grow more opaque toward the front (0.40 to 0.90), and only the two far ones
            // get rims.
            starField(41, 55, 0.65f, 0f, false)
            softGlow(w * 0.24f, h * 0.18f, w * 0.42f, p.c, 0.22f) // moonlight
            ridge(h * 0.50f, h * 0.05f, 0.4f, p.a, 0.40f, waves = 1.1f, rim = p.c.copy(alpha = 0.22f))
            ridge(h * 0.62f, h * 0.05f, 2.7f, p.b, 0.55f, waves = 1.3f, rim = p.c.copy(alpha = 0.18f))
            ridge(h * 0.76f, h * 0.04f, 4.6f, p.ink, 0.70f, waves = 1.2f)
            ridge(h * 0.90f, h * 0.03f, 1.9f, p.ink, 0.90f, waves = 1.6f)
        }

        SceneKind.AURORA -> {
            // The only scene here besides METEOR and FIREFLY that twinkles its stars.
            starField(43, 40, 0.45f, t, true)
            // Three curtain bands of light, slow undulation.
            listOf(
                Triple(p.c, 0.20f, 0.50f),
                Triple(p.a, 0.34f, 0.42f),
                Triple(p.b, 0.48f, 0.34f),
            ).forEachIndexed { i, (col, baseY, alpha) ->
                val centerY = h * baseY
                // Amplitude grows by band (0.05h, 0.065h, 0.08h), and the phase advances at 0.5,
                // 0.7 and 0.9 cycles per unit of `t`, plus i radians so the bands start out of
                // step.
                val amp = h * (0.05f + i * 0.015f)
                val phase = t * 2f * PI.toFloat() * (0.5f + i * 0.2f) + i
                // Each band is a ribbon 0.26h tall. The loop traces the lower edge left to right,
                // and the second loop traces the upper edge right to left using the same sine,
                // with 1.4 cycles across the width.
                val band = Path().apply {
                    val top = centerY
                    moveTo(0f, top + sin(phase) * amp)
                    for (s in 1..26) {
                        val f = s / 26f
                        val y = centerY + sin(f * 1.4f * 2f * PI.toFloat() + phase) * amp
                        lineTo(w * f, y)
                    }
                    for (s in 26 downTo 0) {
                        val f = s / 26f
                        val y = centerY - h * 0.26f + sin(f * 1.4f * 2f * PI.toFloat() + phase) * amp
                        lineTo(w * f, y)
                    }
                    close()
                }
                // The three evenly spaced gradient stops put the peak color at centerY − 0.08h,
                // fading to transparent at the ribbon's top and at 0.10h below its center.
                drawPath(
                    band,
                    brush = Brush.verticalGradient(
                        listOf(Color.Transparent, col.copy(alpha = alpha), Color.Transparent),
                        startY = centerY - h * 0.26f,
                        endY = centerY + h * 0.10f,
                    )
                )
            }
            ridge(h * 0.86f, h * 0.03f, 1.3f, p.ink, 0.85f, waves = 1.3f, rim = p.c.copy(alpha = 0.18f))
        }

        SceneKind.METEOR -> {
            starField(47, 70, 0.75f, t, true)
            repeat(3) { i ->
                val p0 = (t + rnd(53, i)) % 1f
                if (p0 > 0.34f) return@repeat // only visible for the first third of its cycle
                // `fade` goes from 0 to 1 over the visible third. Example: p0 = 0.17 gives fade
                // 0.5, so the head is halfway along and the tail alpha is 0.375.
                val fade = p0 / 0.34f
                val sx = w * (0.10f + rnd(59, i) * 0.55f)
                val sy = h * (0.04f + rnd(61, i) * 0.18f)
                val len = w * (0.24f + rnd(67, i) * 0.18f)
                val reachX = len * (0.7f + rnd(71, i) * 0.3f)
                val reachY = len * (0.5f + rnd(73, i) * 0.25f)
                // The head travels from the start point by the full reach times `fade`. The tail
                // is always drawn one full reach back from the head, and its gradient fades to
                // transparent.
                val hx = sx + reachX * fade
                val hy = sy + reachY * fade
                drawLine(
                    Brush.linearGradient(
                        listOf(Color.White.copy(alpha = (1f - fade) * 0.75f), Color.Transparent),
                        start = Offset(hx, hy), end = Offset(hx - reachX, hy - reachY),
                    ),
                    Offset(hx, hy), Offset(hx - reachX, hy - reachY),
                    strokeWidth = h * 0.006f,
                )
                drawCircle(Color.White.copy(alpha = (1f - fade) * 0.85f), h * 0.006f, Offset(hx, hy))
            }
        }

        SceneKind.FIREFLY -> {
            starField(79, 24, 0.35f, t, true)
            repeat(16) { i ->
                val baseX = rnd(83, i)
                val baseY = rnd(89, i)
                // Each firefly orbits its base point, with x swinging ±0.10w on a sine and y
                // swinging ±0.06h on a cosine, at separate per-insect rates and phases.
                val fx = w * (baseX + sin((t * (0.3f + rnd(97, i) * 0.4f) + rnd(101, i)) * 2f * PI.toFloat()) * 0.10f)
                // Base heights map into 0.05h to 0.83h.
                val fy = h * (0.05f + baseY * 0.78f + cos((t * (0.25f + rnd(103, i) * 0.35f) + rnd(107, i)) * 2f * PI.toFloat()) * 0.06f)
                // Brightness pulses between 0.35 and 1.0 at its own rate.
                val glow = 0.35f + 0.65f * (0.5f + 0.5f * sin((t * (1.2f + rnd(109, i)) + rnd(113, i)) * 2f * PI.toFloat()))
                softGlow(fx, fy, w * 0.026f, p.c, glow * 0.55f)
                drawCircle(p.c.copy(alpha = glow * 0.95f), w * 0.0055f, Offset(fx, fy))
            }
            // The hills are drawn after the fireflies, so any firefly low enough is covered by
            // them.
            ridge(h * 0.80f, h * 0.05f, 0.9f, p.a, 0.55f, waves = 1.3f)
            ridge(h * 0.92f, h * 0.03f, 3.3f, p.ink, 0.85f, waves = 1.2f)
        }

        SceneKind.NIGHT_RAIN -> {
            softGlow(w * 0.72f, h * 0.28f, w * 0.46f, p.c, 0.20f) // neon wash
            starField(127, 20, 0.3f, 0f, false)
            ridge(h * 0.86f, h * 0.04f, 1.6f, p.ink, 0.70f, waves = 1.4f)
            repeat(38) { i ->
                val speed = 1.8f + rnd(131, i) * 1.3f
                // Faster than the light rain (1.8 to 3.1 heights per unit of `t`), with the same
                // 1.15 wrap so streaks clear the bottom.
                val y = ((rnd(137, i) + t * speed) % 1.15f) * h
                // A steeper slant (0.12·y) and a wider start spread (1.12w) than the light rain.
                val x = rnd(139, i) * w * 1.12f - y * 0.12f
                val len = h * (0.045f + rnd(149, i) * 0.06f)
                drawLine(
                    p.c.copy(alpha = 0.30f + rnd(151, i) * 0.30f),
                    Offset(x, y), Offset(x - len * 0.25f, y + len),
                    strokeWidth = w * 0.0022f,
                )
            }
            // Wet ground reflection strip.
            drawRect(
                Brush.verticalGradient(listOf(Color.Transparent, p.c.copy(alpha = 0.18f)),
                    startY = h * 0.88f, endY = h),
                topLeft = Offset(0f, h * 0.88f), size = Size(w, h * 0.12f),
            )
        }

        // ---- Scenes drawn by the day / night extension files ----
        SceneKind.WHEAT_FIELD -> drawWheatField(p)
        // The separate painters below are called with only the palette or with `t` and the
        // palette, as each call shows.
        SceneKind.LAKE_MIRROR -> drawLakeMirror(p)
        SceneKind.BAMBOO_GROVE -> drawBambooGrove(p)
        SceneKind.DESERT_DUNE -> drawDesertDune(p)
        SceneKind.RIPPLING_LAKE -> drawRipplingLake(t, p)
        SceneKind.BIRDS_FLY -> drawBirdsFly(t, p)
        SceneKind.DANDELION -> drawDandelion(t, p)
        SceneKind.MIST_FLOW -> drawMistFlow(t, p)
        SceneKind.TREE_SHADOW -> drawTreeShadow(t, p)
        SceneKind.SUNRISE_GLOW -> drawSunriseGlow(t, p)
        SceneKind.PINE_NIGHT -> drawPineNight(p)
        SceneKind.SNOW_VILLAGE -> drawSnowVillage(p)
        SceneKind.LIGHTHOUSE -> drawLighthouse(p)
        SceneKind.LAKE_STARS -> drawLakeStars(p)
        SceneKind.STAR_TRAILS -> drawStarTrails(t, p)
        SceneKind.MOON_RIPPLE -> drawMoonRipple(t, p)
        SceneKind.NIGHT_TRAFFIC -> drawNightTraffic(t, p)
        SceneKind.SNOW_FALL -> drawSnowFall(t, p)
        SceneKind.CLOUD_MOON -> drawCloudMoon(t, p)
        SceneKind.NIGHT_WAVES -> drawNightWaves(t, p)
    }
}

/**
 * A pure function of its two inputs, so every call with the same seed and index returns the same
 * value on every frame; scenes vary the seed per attribute so width, height and alpha of one item
 * differ.
 */
fun rnd(seed: Int, i: Int): Float {
    // Deterministic per-(seed, index) float in [0, 1].
    val v = (seed * 668265263) + (i * 374761393)
    // Int multiplication wraps on overflow in Kotlin. The arithmetic `shr` and `xor` spread the
    // high bits into the low ones before the second multiply.
    val n = (v xor (v shr 13)) * 1274126177
    // Masking with Int.MAX_VALUE clears the sign bit, leaving 0..MAX_VALUE, so dividing by
    // MAX_VALUE gives a value from 0 to 1 inclusive.
    return ((n xor (n shr 16)) and Int.MAX_VALUE) / Int.MAX_VALUE.toFloat()
}
