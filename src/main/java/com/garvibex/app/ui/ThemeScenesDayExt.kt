package com.garvibex.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

// ── Nature / metaphor living scenes ──────────────────────────────────────────
// A wheat field, a mirror lake, a bamboo grove, desert dunes, a rippling lake,
// a flock of birds, dandelion seeds, flowing mist, dappled tree shadow and a
// sunrise glow. Each scene layers a quiet backdrop with a few drifting or
// seeded elements.

private const val TWO_PI = 6.2831855f

/** Wheat field: a warm sky glow over soft hills, three parallax banks of slim
 *  stalks with grain heads, and loose grains scattered over the field. */
fun DrawScope.drawWheatField(p: ScenePalette) {
    val w = size.width
    val h = size.height
    val horizonY = h * 0.14f
    softGlow(w * 0.78f, horizonY, w * 0.48f, p.c, 0.55f)     // warm sky light
    ridge(h * 0.34f, h * 0.04f, 1.8f, p.a, 0.26f, 1.1f)      // far shoulder (sky mist)
    mistBand(h * 0.40f, horizonY, Color.White, 0.3f)
    ridge(h * 0.46f, h * 0.028f, 0.7f, p.b, 0.24f, 1.2f)     // hill humps

    // Three parallax stalk banks, far to near: each bank lower, denser, taller
    // and more opaque, every stalk a straight leaning stroke topped by a grain.
    for (b in 0 until 3) {
        // Bank baselines step down the field: 0.46h, 0.545h and 0.63h for b = 0, 1, 2.
        val base = h * (b * 0.085f + 0.46f)
        val col = when (b) {
            0 -> p.b
            1 -> p.a
            else -> p.ink
        }
        // Nearer banks are more opaque and denser: alpha 0.34/0.52/0.70 and 24/32/40 stalks.
        val alpha = 0.34f + 0.18f * b
        val n = 24 + b * 8
        for (i in 0 until n) {
            // Each stalk sits in the centre of one of n equal slots, then jitters by up to
            // ±0.0225·w. For example, with n = 24 the first stalk is near w/48.
            val x = (i + 0.5f) / n * w + (rnd(211 + b, i) - 0.5f) * w * 0.045f
            // Height is 0.07–0.155 of h, scaled ×1, ×1.14 or ×1.28 by bank, so near stalks stand
            // taller.
            val stalkH = (0.07f + rnd(231 + b, i) * 0.085f) * h * (1f + b * 0.14f)
            val topY = base - stalkH
            val lean = (rnd(251 + b, i) - 0.5f) * w * 0.035f
            // The grain below is a thicker stroke over the top 16% of the same line. Its alpha is
            // 1.3× the stalk's (0.91 at most today), capped at 1 in case bank alphas are raised.
            drawLine(col.copy(alpha = alpha), Offset(x, base), Offset(x + lean, topY), strokeWidth = w * 0.0032f)
            // stalk head (the grain)
            drawLine(
                col.copy(alpha = (alpha * 1.3f).coerceAtMost(1f)),
                Offset(x + lean * 0.82f, base - stalkH * 0.84f), Offset(x + lean, topY),
                strokeWidth = w * 0.0105f,
            )
        }
    }
    // Loose grains scattered across the field.
    for (i in 0 until 30) {
        val sx = rnd(271, i) * w
        val sy = h * (0.4f + rnd(281, i) * 0.3f)
        drawCircle(Color.White, w * (0.0022f + rnd(291, i) * 0.0034f), Offset(sx, sy), alpha = 0.35f + rnd(301, i) * 0.4f)
    }
}

/** Mirror lake: a pale sky glow, a distant shore and a slim dark skyline, then
 *  a wide reflective water skin with a fan of faint horizontal reflections. */
fun DrawScope.drawLakeMirror(p: ScenePalette) {
    val w = size.width
    val h = size.height
    val waterY = h * 0.38f
    softGlow(w * 0.24f, h * 0.12f, w * 0.46f, p.c, 0.52f)   // pale sky high-left
    ridge(h * 0.32f, h * 0.045f, 2.4f, p.a, 0.38f, 1.2f)    // distant shore
    ridge(waterY, h * 0.032f, 4.8f, p.ink, 0.3f, 1.5f)      // slim dark skyline on the bank
    // Water skin — a calm reflective sheet.
    drawRect(
        Brush.verticalGradient(
            listOf(p.b.copy(alpha = 0.62f), p.a.copy(alpha = 0.4f), Color.Transparent),
            startY = waterY, endY = h * 0.86f,
        ),
        topLeft = Offset(0f, waterY), size = Size(w, h * 0.86f - waterY),
    )
    // A faint ridge echoed on the water.
    ridge(waterY + h * 0.025f, h * 0.045f, 2.4f, p.ink, 0.16f, 1.2f)
    // Reflection lines, wider and fainter towards the viewer.
    for (i in 0 until 20) {
        // Dividing by 19 over 20 lines makes t run exactly from 0 to 1, so the last line lands at
        // waterY + 0.42h.
        val t = i / 19f
        val y = waterY + 0.42f * h * t
        val halfW = (0.08f + t * 0.3f) * w                // ripples fan outward
        // Left and right reaches use separate draws, so each reflection sits off-centre.
        drawLine(Color.White.copy(alpha = (1f - t * 0.55f) * 0.34f), Offset(w * 0.5f - rnd(311, i) * halfW, y), Offset(w * 0.5f + halfW * rnd(317, i), y), strokeWidth = h * 0.0035f)
    }
    // A faint warm band low on the still water.
    ridge(h * 0.74f, h * 0.018f, 0.9f, p.c, 0.26f, 1.4f)
}

/** Bamboo grove: a soft glow overhead, tall slim stems leaning off-centre,
 *  with simple leaf pairs near their tops. Quiet, vertical rhythm. */
fun DrawScope.drawBambooGrove(p: ScenePalette) {
    val w = size.width
    val h = size.height
    softGlow(w * 0.62f, h * 0.08f, w * 0.58f, p.c, 0.44f)   // sun-through-leaves glow
    // Stems: each a jointed, gently curving cane rising up the picture.
    val stemCount = 8
    val xs = floatArrayOf(0.05f, 0.13f, 0.27f, 0.38f, 0.52f, 0.65f, 0.79f, 0.93f)
    for (i in 0 until stemCount) {
        val x = xs[i] * w + (rnd(331, i) - 0.5f) * w * 0.02f
        val lean = (rnd(337, i) - 0.5f) * w * 0.022f       // top nudges sideways
        val topY = h * (0.01f + rnd(341, i) * 0.06f)
        val bottomY = h * 0.84f
        // Stems 1, 4 and 6 are the dark, thicker canes, at fixed alpha 0.52 and width 0.0125w
        // against 0.007w.
        val isInk = i == 1 || i == 4 || i == 6
        val col = if (isInk) p.ink else p.a
        val shade = if (isInk) 0.52f else 0.3f + rnd(349, i) * 0.16f
        val width = w * (if (isInk) 0.0125f else 0.0070f) * (0.85f + rnd(347, i) * 0.3f)
        // slightly curved stem through a midpoint
        val mid = Offset(x + lean * 0.35f, h * 0.45f)
        val path = androidx.compose.ui.graphics.Path().apply {
            moveTo(x, bottomY)
            quadraticBezierTo(mid.x, mid.y, x + lean, topY)
        }
        drawPath(path, col.copy(alpha = shade), style = Stroke(width = width))
        // node rings up the stem
        var ny = bottomY
        var n = 0
        // Each step rises 0.06–0.086h. The cap of 12 rings can therefore stop short of the top on
        // the tallest stems, which span up to 0.83h.
        while (ny > topY && n < 12) {
            ny -= h * (0.06f + rnd(n + 353, i) * 0.026f)
            // The last step may overshoot above topY; clamping keeps the ring's sideways offset
            // within the lean.
            val t = ((bottomY - ny) / (bottomY - topY)).coerceIn(0f, 1f)
            val nx = x + lean * t
            drawLine(
                col.copy(alpha = (shade * 1.35f).coerceAtMost(1f)),
                Offset(nx - width * 1.05f, ny), Offset(nx + width * 1.05f, ny),
                strokeWidth = width * 0.5f,
            )
            n++
        }
        // leaves near the top, alternating sides
        for (l in 0 until 4) {
            // Leaves hang within 0.02–0.13h below the stem top. They alternate sides by the parity
            // of l.
            val ny2 = topY + (0.02f + rnd(l + 359, i) * 0.11f) * h
            val t2 = ((bottomY - ny2) / (bottomY - topY)).coerceIn(0f, 1f)
            val lx = x + lean * t2
            val len = w * (0.055f + rnd(l + 373, i) * 0.045f)
            val side = if (l % 2 == 0) 1f else -1f
            petal(lx + side * len * 0.46f, ny2 + len * 0.14f, len, len * 0.15f, side * (34f + rnd(l + 367, i) * 26f), if (l % 2 == 0) p.ink else p.a, shade * 0.85f)
        }
    }
    mistBand(h * 0.62f, h * 0.2f, Color.White, 0.42f)       // grove mist at the root line
}

/** Desert dunes: a pale hot sky, a glowing sun upper right, and four sand-dune
 *  bands from far to near, crossed by faint ripple lines. */
fun DrawScope.drawDesertDune(p: ScenePalette) {
    val w = size.width
    val h = size.height
    // endY matches the rect height, so the tint reaches fully transparent exactly at the rect's
    // lower edge.
    drawRect(Brush.verticalGradient(listOf(p.b.copy(alpha = 0.55f), Color.Transparent), endY = h * 0.4f), size = Size(w, h * 0.4f))
    val sunX = w * 0.78f
    val sunY = h * 0.12f
    softGlow(sunX, sunY, w * 0.52f, p.c, 0.65f)              // hot sun glow
    drawCircle(Color.White.copy(alpha = 0.62f), w * 0.045f, Offset(sunX, sunY))
    // Four dune bands, far (faint) → near (stronger), each a rolling hump.
    ridge(h * 0.42f, h * 0.04f, 0.9f, p.a, 0.26f, 0.9f, p.c)
    ridge(h * 0.52f, h * 0.038f, 3.1f, p.b, 0.32f, 1.1f, p.c)
    ridge(h * 0.62f, h * 0.045f, 5.4f, p.a, 0.38f, 1.3f, p.c)
    ridge(h * 0.73f, h * 0.034f, 2.2f, p.ink, 0.32f, 1.6f, p.c)
    // Faint ripple lines near the mid dune.
    for (i in 0 until 26) {
        val x0 = (0.04f + rnd(383, i) * 0.9f) * w
        val y = h * (0.44f + rnd(389, i) * 0.26f)
        val halfW = w * (0.03f + rnd(381, i) * 0.06f)
        drawLine(p.ink.copy(alpha = 0.12f + rnd(397, i) * 0.14f), Offset(x0, y), Offset(x0 + halfW, y - halfW * 0.1f), strokeWidth = h * 0.0026f)
    }
}

/** Rippling lake: like the mirror lake but animated — ripple rings expand from
 *  a few points and the reflection sways. Staggered by seeds. */
fun DrawScope.drawRipplingLake(t: Float, p: ScenePalette) {
    val w = size.width
    val h = size.height
    val waterY = h * 0.34f
    softGlow(w * 0.30f, h * 0.11f, w * 0.5f, p.c, 0.5f)
    ridge(h * 0.29f, h * 0.045f, 1.4f, p.a, 0.34f, 1.1f)
    ridge(waterY, h * 0.028f, 4.2f, p.ink, 0.28f, 1.5f)
    drawRect(
        Brush.verticalGradient(
            listOf(p.b.copy(alpha = 0.6f), p.a.copy(alpha = 0.44f), Color.Transparent),
            startY = waterY, endY = h * 0.82f,
        ),
        topLeft = Offset(0f, waterY), size = Size(w, h * 0.82f - waterY),
    )
    // Expanding ripple rings from seeded centres — each grows and fades, staggered.
    val ringCount = 14
    for (i in 0 until ringCount) {
        // Phase wraps into [0, 1) once every 1.25 units of t. This needs t ≥ 0, because Kotlin %
        // keeps the dividend's sign.
        val phase = (t * 0.8f + rnd(397, i)) % 1f
        val cx = w * (0.06f + rnd(383, i) * 0.88f)
        val cy = waterY + h * 0.46f * (0.06f + rnd(389, i) * 0.88f)
        // The radius grows from 0.35× to 2.15× its base over one phase while alpha falls from 0.55
        // to 0, so a ring is invisible when it snaps back small.
        val r = w * (0.022f + rnd(401, i) * 0.048f) * (0.35f + phase * 1.8f)
        // Height is 30% of width, which keeps the rings lying flat on the water.
        val rr = r * 0.3f                                    // flattened ellipse (perspective)
        drawOval(
            Color.White.copy(alpha = (1f - phase) * 0.55f),
            topLeft = Offset(cx - r, cy - rr), size = Size(r * 2f, rr * 2f),
            style = Stroke(width = h * 0.0034f),
        )
    }
    // Faint reflective slot down the water, swaying side to side.
    for (i in 0 until 14) {
        // Dividing by 17 over 14 lines caps t2 at 13/17 ≈ 0.76, so the lowest line is about 0.35h
        // below waterY.
        val t2 = i / 17f
        val y = waterY + t2 * h * 0.46f
        val sway = sin((t * 0.7f + rnd(409, i)) * TWO_PI) * w * 0.03f
        val halfW = (0.05f + t2 * 0.22f) * w
        drawLine(Color.White.copy(alpha = (1f - t2 * 0.5f) * 0.4f), Offset(w * 0.5f - halfW + sway, y), Offset(w * 0.5f + halfW * 0.75f + sway, y), strokeWidth = h * 0.0034f)
    }
}

/** Flying birds: a drifting flock crossing a soft sky, each bird a little V of
 *  wings that bob on its own phase. */
fun DrawScope.drawBirdsFly(t: Float, p: ScenePalette) {
    val w = size.width
    val h = size.height
    softGlow(w * 0.20f, h * 0.10f, w * 0.5f, p.c, 0.48f)
    cloud(w * 0.74f, h * 0.20f, 1.1f, p.a, 0.85f)
    cloud(w * 0.28f, h * 0.36f, 0.8f, p.a, 0.62f)
    // A loose flock, each bird drifting right at its own speed.
    val birds = 7
    for (k in 0 until birds) {
        val speed = 0.24f + rnd(419, k) * 0.13f
        val travel = rnd(421, k)
        // Position wraps over 1.26 widths and is shifted by −0.13, so x lies in [−0.13w, 1.13w).
        // The widest bird (span 0.044w) is fully off-screen when it jumps back.
        val x = ((travel + speed * t) % 1.26f - 0.13f) * w
        // k·0.014 steps each later bird slightly lower. The added sine bob has a period of 1/1.4
        // units of t.
        val y = h * (0.13f + rnd(431, k) * 0.22f + k * 0.014f) + sin((t * 1.4f + rnd(433, k)) * TWO_PI) * h * 0.012f
        val span = w * (0.026f + rnd(437, k) * 0.018f)
        val bob = sin((t * 2.2f + rnd(439, k)) * TWO_PI)
        val path = androidx.compose.ui.graphics.Path().apply {
            // A simple "V" of wings: two arcs meeting at a centre point.
            moveTo(x - span, y + bob * span * 0.45f)
            quadraticBezierTo(x - span * 0.45f, y - span * 0.32f, x, y)
            quadraticBezierTo(x + span * 0.45f, y - span * 0.32f, x + span, y + bob * span * 0.45f)
        }
        drawPath(path, p.ink.copy(alpha = 0.78f), style = Stroke(width = w * 0.006f))
    }
    ridge(h * 0.62f, h * 0.020f, 1.2f, p.a, 0.26f, 1.3f)
}

/** Dandelion seed: a seed head on its stem, and wispy parachutes drifting up
 *  and bobbing on a light breeze — the classic wish-seed metaphor. */
fun DrawScope.drawDandelion(t: Float, p: ScenePalette) {
    val w = size.width
    val h = size.height
    softGlow(w * 0.78f, h * 0.13f, w * 0.5f, p.c, 0.52f)     // a light, breezy sky
    ridge(h * 0.66f, h * 0.026f, 2.1f, p.a, 0.24f, 1.3f)
    ridge(h * 0.73f, h * 0.020f, 4.4f, p.ink, 0.18f, 1.5f)
    // Stem from a low dandelion clump below.
    val cx = w * 0.20f
    val baseY = h * 0.31f
    val clumpY = h * 0.58f
    drawPath(
        androidx.compose.ui.graphics.Path().apply {
            moveTo(w * 0.13f, clumpY)
            quadraticBezierTo(w * 0.13f, h * 0.40f, cx, baseY)
        },
        p.ink.copy(alpha = 0.42f), style = Stroke(width = w * 0.0042f),
    )
    // Parachute bloom: radiating filament wisps + tiny seeds at the tips.
    val prongs = 9
    for (j in 0 until prongs) {
        // Nine prongs spaced 0.24 rad apart cover about −2.98 to −1.06 rad. Negative sine points
        // up on screen, so the fan opens upward and to the left of the head.
        val a = j * 0.24f - 2.984513f
        val tx = cx + cos(a) * w * 0.05f
        // The vertical radius (0.042w) is shorter than the horizontal one (0.05w), which slightly
        // flattens the bloom.
        val ty = baseY + sin(a) * w * 0.042f
        drawLine(p.ink.copy(alpha = 0.42f), Offset(cx, baseY), Offset(tx, ty), strokeWidth = w * 0.002f)
        val tip = Color.White.copy(alpha = 0.75f)
        drawCircle(tip, w * 0.0035f, Offset(cx + cos(a) * w * 0.05f, baseY + sin(a) * w * 0.042f))
    }
    // A slightly larger core seed at the centre.
    softGlow(cx, baseY, w * 0.055f, Color.White, 0.9f)
    drawCircle(Color.White.copy(alpha = 0.95f), w * 0.009f, Offset(cx, baseY))
    drawCircle(p.ink.copy(alpha = 0.32f), w * 0.004f, Offset(cx, baseY))
    // Drifting parachute seeds floating upward on a breeze (depth-eased).
    val drift = 14
    for (i in 0 until drift) {
        val seed = rnd(449, i)
        // tt is the climbed fraction in [0, 1). y maps it from 0.74h at tt = 0 up to 0.12h near 1,
        // then the seed reappears at the bottom.
        val tt = (seed + t * (0.12f + rnd(457, i) * 0.14f)) % 1f      // upward fraction
        val y = h * (0.12f + (0.62f) * (1f - tt))
        val x = w * (0.06f + rnd(461, i) * 0.92f) + sin((t * 0.9f + rnd(463, i)) * TWO_PI) * w * 0.036f
        val size = w * (0.009f + rnd(467, i) * 0.0055f)
        // Fade falls from 1 to 0.45 as a seed rises; the 0.25 floor is never reached with these
        // constants.
        val fade = (1f - tt * 0.55f).coerceIn(0.25f, 1f)
        // tiny parachute: a 5-filament fan holding a bright seed dot
        val spread = 1.6f * t + i * 0.7f
        for (k in 0 until 5) {
            // −PI_HALF points straight up because screen y grows downward. The five filaments fan
            // ±0.84 rad around it and wobble by ±0.1 rad.
            val a2 = -PI_HALF + (k - 2) * 0.42f + sin(spread) * 0.1f
            drawLine(p.ink.copy(alpha = 0.56f * fade), Offset(x, y), Offset(x + cos(a2) * size * 3.2f, y + sin(a2) * size * 3.2f), strokeWidth = w * 0.0022f)
        }
        softGlow(x, y, size * 2.6f, Color.White, 0.7f * fade)
        drawCircle(Color.White.copy(alpha = 0.95f * fade), size, Offset(x, y))
        drawCircle(p.ink.copy(alpha = 0.28f * fade), size * 0.42f, Offset(x, y))
    }
}
private const val PI_HALF = 1.5707964f

/** Mist flow: a river-band of cloud wisps drifting slowly rightward across
 *  layered ridges — a cloud-filled valley. */
fun DrawScope.drawMistFlow(t: Float, p: ScenePalette) {
    val w = size.width
    val h = size.height
    softGlow(w * 0.30f, h * 0.09f, w * 0.55f, p.c, 0.4f)
    ridge(h * 0.36f, h * 0.045f, 0.8f, p.a, 0.34f, 1.1f)
    ridge(h * 0.50f, h * 0.04f, 3.1f, p.b, 0.4f, 1.3f)
    ridge(h * 0.64f, h * 0.032f, 1.5f, p.ink, 0.3f, 1.5f)
    // Drifting wisps: each a small cloud bundle gliding across the valley.
    for (i in 0 until 13) {
        val speed = 0.08f + rnd(479, i) * 0.12f
        val travel = rnd(487, i)
        val y = h * (0.28f + rnd(491, i) * 0.34f)
        val size = w * (0.13f + rnd(499, i) * 0.15f)
        // Wrapping over 1.42 widths with a −0.21 shift gives x in [−0.21w, 1.21w), so wisps enter
        // and leave beyond the edges.
        val x = w * ((travel + speed * t) % 1.42f - 0.21f)
        softGlow(x, y, size, p.b, 0.34f)
        softGlow(x + size * 0.35f, y - size * 0.1f, size * 0.62f, Color.White, 0.30f)
    }
}

/** Tree shadow: a diagonal light wash, two branch strokes reaching in from the
 *  top-left, shimmering dapple patches and drifting leaf silhouettes. */
fun DrawScope.drawTreeShadow(t: Float, p: ScenePalette) {
    val w = size.width
    val h = size.height
    // Diagonal light wash from the top-left.
    drawRect(Brush.linearGradient(listOf(Color.White.copy(alpha = 0.55f), Color.White.copy(alpha = 0.08f), Color.Transparent), start = Offset(w * 0.1f, -h * 0.05f), end = Offset(w * 0.85f, h * 0.75f)))
    softGlow(w * 0.14f, h * 0.05f, w * 0.44f, p.c, 0.55f)
    // Two branch strokes reaching in from the top-left.
    drawLine(p.ink.copy(alpha = 0.32f), Offset(-w * 0.02f, h * 0.03f), Offset(w * 0.34f, h * 0.24f), strokeWidth = h * 0.007f)
    drawLine(p.ink.copy(alpha = 0.26f), Offset(w * 0.1f, h * 0.01f), Offset(w * 0.30f, h * 0.16f), strokeWidth = h * 0.005f)
    // Dapple patches shimmering across the canopy.
    for (i in 0 until 16) {
        // Twinkle is in [0, 1], so glow alpha ranges 0.18–0.44 and the core's 0.22–0.52.
        val twinkle = 0.5f + 0.5f * sin((t * (0.4f + rnd(503, i) * 0.5f) + rnd(509, i)) * TWO_PI)
        val x = (0.03f + rnd(521, i) * 0.94f) * w + sin((t * 0.35f + rnd(523, i)) * TWO_PI) * w * 0.022f
        val y = h * (0.05f + rnd(527, i) * 0.55f)
        val s = w * (0.03f + rnd(541, i) * 0.048f)
        softGlow(x, y, s, p.c, 0.18f + 0.26f * twinkle)
        drawCircle(Color.White.copy(alpha = 0.22f + 0.3f * twinkle), s * 0.55f, Offset(x, y))
    }
    // Leaf silhouettes swaying as they drift through.
    for (i in 0 until 16) {
        val x = (0.02f + rnd(547, i) * 0.96f) * w + sin((t * 0.55f + rnd(549, i)) * TWO_PI) * w * 0.026f
        val y = h * (0.08f + rnd(551, i) * 0.58f)
        val len = w * (0.055f + rnd(553, i) * 0.045f)
        petal(x, y, len, w * (0.03f + rnd(557, i) * 0.026f), 25f + rnd(559, i) * 70f + t * 8f, p.ink, 0.16f)
    }
}

/** Sunrise glow: a pulsing warm sun behind drifting cloud bands, with soft
 *  ridges below. The whole scene breathes with a slow light pulse. */
fun DrawScope.drawSunriseGlow(t: Float, p: ScenePalette) {
    val w = size.width
    val h = size.height
    val horizonY = h * 0.34f
    // Pulse ranges 0.88–1.0, so both halos only shrink from their base radii, with one breath per
    // unit of t.
    val pulse = 0.94f + 0.06f * sin(t * TWO_PI)              // slow light pulse
    val sunX = w * 0.42f
    softGlow(sunX, horizonY, w * 0.58f * pulse, p.c, 0.62f)  // wide dawn halo
    softGlow(sunX, horizonY, w * 0.28f * pulse, p.c, 0.55f)
    drawCircle(Color.White.copy(alpha = 0.62f), w * 0.048f, Offset(sunX, horizonY)) // the sun
    // Warm cloud bands drifting across the brightening sky.
    for (i in 0 until 9) {
        val speed = 0.07f + rnd(563, i) * 0.1f
        val travel = rnd(569, i)
        val y = h * (0.38f + rnd(571, i) * 0.2f)
        val scale = 0.85f + rnd(573, i) * 0.55f
        // This uses the same [−0.21w, 1.21w) wrap as the mist wisps, so clouds cycle across the
        // sky.
        cloud(w * ((travel + speed * t) % 1.42f - 0.21f), y, scale, p.a, 0.82f)
    }
    // Ground: soft ridges to balance the sky glow.
    ridge(h * 0.64f, h * 0.038f, 1.1f, p.a, 0.34f, 1.2f)
    ridge(h * 0.72f, h * 0.030f, 3.4f, p.ink, 0.24f, 1.4f)
}
