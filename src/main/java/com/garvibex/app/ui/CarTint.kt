package com.garvibex.app.ui

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Recolours the body paintwork of a car image (ARGB pixels) toward a chosen paint
 * colour.
 *
 * How it works: each body pixel takes the target colour's HUE, its saturation moves
 * toward the target's, and its lightness is remapped from the body's own lightness
 * range into the target colour's lightness band, so the shading survives. Very dark
 * pixels (outlines, deep shadow) and fully transparent pixels are left as-is.
 */
object CarTint {

    /** Number of lightness histogram buckets used by [stats]. */
    private const val BUCKETS = 64

    /** Default tint strength (see [tintPixel]). */
    const val DEFAULT_STRENGTH = 0.85f

    /** A named paint colour: display label and ARGB value. */
    data class Preset(val label: String, val argb: Int)

    /**
     * Upper bound for the tint strength. At 1.0 body pixels take the target colour
     * fully while keeping their shading (see [tintPixel], [stats]).
     */
    const val MAX_STRENGTH = 1.0f

    /** Lower bound for the tint strength. */
    const val MIN_STRENGTH = 0.30f

    /** Common paint colours offered as presets. */
    val PRESETS: List<Preset> = listOf(
        Preset("珍珠白", 0xFFF4F5F7.toInt()),
        Preset("银灰", 0xFFC3C8CF.toInt()),
        Preset("哑灰", 0xFF8C9199.toInt()),
        Preset("曜石黑", 0xFF17181C.toInt()),
        Preset("深海蓝", 0xFF1F3C88.toInt()),
        Preset("天空蓝", 0xFF4A80B8.toInt()),
        Preset("松石绿", 0xFF1F6F5C.toInt()),
        Preset("熔岩红", 0xFFAF2B2B.toInt()),
        Preset("暮光紫", 0xFF4B3A6B.toInt()),
    )

    // --- HSL math (h, s, l ∈ [0,1]) -------------------------------------------

    fun toHsl(argb: Int): Triple<Float, Float, Float> {
        val r = ((argb ushr 16) and 0xFF) / 255f
        val g = ((argb ushr 8) and 0xFF) / 255f
        val b = (argb and 0xFF) / 255f
        val maxC = maxOf(r, g, b)
        val minC = minOf(r, g, b)
        val l = (maxC + minC) / 2f
        val d = maxC - minC
        // Grey pixels have no defined hue, so hue and saturation are 0. Returning here also keeps
        // the divisions below from dividing by zero.
        if (d <= 1e-6f) return Triple(0f, 0f, l) // achromatic
        // d > 0 here, so the divisor is never zero. Above mid lightness the divisor is 2 − max −
        // min, for example l = 0.75, d = 0.5 gives s = 1.
        val s = d / if (l > 0.5f) (2f - maxC - minC) else (maxC + minC)
        // Exact float comparison against the channel values. On a tie, r is picked before g.
        val h = when (maxC) {
            // Adding 6 when g < b keeps the hue sector non-negative before dividing by 6.
            r -> ((g - b) / d + if (g < b) 6f else 0f)
            g -> ((b - r) / d + 2f)
            else -> ((r - g) / d + 4f)
        } / 6f
        return Triple(h, s.coerceIn(0f, 1f), l)
    }

    fun toArgb(h: Float, s: Float, l: Float, alpha: Int): Int {
        // Wraps any hue, including negative ones, into [0,1). For example, −0.25 becomes 0.75.
        val hh = ((h % 1f) + 1f) % 1f
        val ss = s.coerceIn(0f, 1f)
        val ll = l.coerceIn(0f, 1f)
        // Zero saturation gives a grey with all three channels equal. For example, l = 0.5 gives
        // 128.
        if (ss <= 1e-6f) {
            val v = (ll * 255f + 0.5f).toInt().coerceIn(0, 255)
            return (alpha.coerceIn(0, 255) shl 24) or (v shl 16) or (v shl 8) or v
        }
        val q = if (ll < 0.5f) ll * (1f + ss) else ll + ss - ll * ss
        val p = 2f * ll - q
        fun channel(t0: Float): Int {
            var t = t0
            // The ±1/3 offsets can push t out of [0,1], so it is wrapped back by one turn.
            if (t < 0f) t += 1f
            if (t > 1f) t -= 1f
            val v = when {
                t < 1f / 6f -> p + (q - p) * 6f * t
                t < 1f / 2f -> q
                t < 2f / 3f -> p + (q - p) * (2f / 3f - t) * 6f
                else -> p
            }
            // Adding 0.5 before truncating rounds to the nearest channel value.
            return (v * 255f + 0.5f).toInt().coerceIn(0, 255)
        }
        val r = channel(hh + 1f / 3f)
        val g = channel(hh)
        val b = channel(hh - 1f / 3f)
        return (alpha.coerceIn(0, 255) shl 24) or (r shl 16) or (g shl 8) or b
    }

    // --- paint-pixel classification ---------------------------------------------

    /**
     * How much of this pixel counts as bodywork, 0..1, judged by its lightness and
     * scaled by its alpha. Nearly transparent pixels count as 0.
     */
    fun bodyWeight(argb: Int): Float {
        // Alpha below 16 counts as not body, so such pixels are never tinted and never enter the
        // stats.
        if (alphaOf(argb) < 16) return 0f
        val (_, _, l) = toHsl(argb)
        // Near-black is rejected, dark shades and near-white highlights count partly.
        val brightness = when {
            l < 0.045f -> 0f // deep shadow / outlines
            l < 0.18f -> 0.55f // dark paintwork shade
            l > 0.975f -> 0.35f // blown-out highlight
            else -> 1f
        }
        // Semi-transparent (edge) pixels get proportionally less weight.
        return brightness * (alphaOf(argb) / 255f)
    }

    /**
     * Lightness range of the body pixels: [loL] and [hiL] are the 6th and 94th
     * lightness percentiles, [avgL] the mean lightness. [tintPixel] maps [loL..hiL]
     * onto the target colour's own lightness band, so the shading is kept.
     *
     * Computed once per buffer over the painted (bodyWeight > 0) pixels.
     */
    data class Stats(val loL: Float, val hiL: Float, val avgL: Float) {
        companion object {
            val EMPTY = Stats(0.15f, 0.85f, 0.5f)
        }
    }

    fun stats(pixels: IntArray): Stats {
        if (pixels.isEmpty()) return Stats.EMPTY
        val hist = IntArray(BUCKETS)
        var count = 0
        var sumL = 0f
        for (p in pixels) {
            if (bodyWeight(p) <= 0f) continue
            val l = toHsl(p).third
            // Truncates l·63 to a bucket. For example, l = 0.5 lands in bucket 31.
            val b = (l * (BUCKETS - 1)).toInt().coerceIn(0, BUCKETS - 1)
            hist[b]++
            count++
            sumL += l
        }
        // With fewer than 16 body pixels the percentiles are unreliable, so the default range is
        // used.
        if (count < 16) return Stats.EMPTY
        // 6th/94th lightness percentiles (skip the extreme outliers/AA rim).
        val loTarget = count * 0.06f
        val hiTarget = count * 0.94f
        var cum = 0
        var loL = 0.15f
        var hiL = 0.85f
        var foundLo = false
        for (b in 0 until BUCKETS) {
            cum += hist[b]
            if (!foundLo && cum >= loTarget) {
                loL = b.toFloat() / (BUCKETS - 1)
                foundLo = true
            }
            // Checked in the same pass as lo, so both can fall in one bucket. The span check below
            // handles that case.
            if (cum >= hiTarget) {
                hiL = b.toFloat() / (BUCKETS - 1)
                break
            }
        }
        // For example, loL = hiL = 0.97 becomes hiL = 1.0 and loL = 0.94, so the span stays 0.06
        // even at the top.
        if (hiL - loL < 0.06f) { // flat paint — widen to a minimum span from loL
            val center = loL
            hiL = (center + 0.06f).coerceAtMost(1f)
            loL = (hiL - 0.06f).coerceAtLeast(0f)
        }
        return Stats(loL, hiL, sumL / count)
    }

    /**
     * Recolor one pixel toward [targetArgb] at [strength] (0 = unchanged, 1 = full).
     * Paint pixels take the target HUE; their saturation moves from the pixel's own
     * saturation toward the target's as the effective strength grows.
     *
     * Lightness remaps distribution-wise (see [stats]) into the target's own lightness
     * band, so the shading survives at every strength.
     */
    fun tintPixel(
        argb: Int,
        targetArgb: Int,
        strength: Float,
        stats: Stats = Stats.EMPTY,
    ): Int {
        // Strength above 1 is not rejected here; alpha is clamped below instead.
        if (strength <= 0f) return argb
        val a = alphaOf(argb)
        if (a == 0) return argb
        val weight = bodyWeight(argb)
        if (weight <= 0f) return argb

        // For example, a dark shade (weight 0.55) at strength 0.85 moves 0.4675 of the way.
        val alpha = (weight * strength).coerceIn(0f, 1f)
        val (_, ps, pl) = toHsl(argb) // keep the pixel's own saturation as the start point
        val (th, ts, tl) = toHsl(targetArgb)
        // Map the pixel's lightness from the body's [loL..hiL] onto the target's band
        // [0.42·tl .. 1.06·tl + 0.04]. The band does not depend on strength, so alpha
        // only controls how far saturation and lightness move toward the target.
        val span = (stats.hiL - stats.loL).coerceAtLeast(0.04f)
        // Pixels outside the percentile range give frac outside [0,1]. The result is clamped only
        // after mapping.
        val frac = (pl - stats.loL) / span
        // For example, tl = 0.5 gives a target band of 0.21..0.57.
        val loT = (0.42f * tl).coerceIn(0f, 1f)
        val hiT = (tl * 1.06f + 0.04f).coerceIn(0f, 1f)
        val tinted = (loT + frac * (hiT - loT)).coerceIn(0f, 1f)
        val s = (ps + (ts - ps) * alpha).coerceIn(0f, 1f)
        val l = (pl + (tinted - pl) * alpha).coerceIn(0f, 1f)
        // The target hue replaces the pixel's hue outright, and the pixel's own alpha is kept.
        return toArgb(th, s, l, a)
    }

    /** Recolor a whole ARGB buffer in place. No-op when [strength] is 0 or less. */
    fun tintPixels(pixels: IntArray, targetArgb: Int, strength: Float) {
        if (pixels.isEmpty() || strength <= 0f) return
        // Stats come from the untouched buffer before any pixel is rewritten, so every pixel maps
        // against the same range.
        val s = stats(pixels)
        for (i in pixels.indices) {
            pixels[i] = tintPixel(pixels[i], targetArgb, strength, s)
        }
    }

    fun alphaOf(argb: Int): Int = (argb ushr 24) and 0xFF
}
