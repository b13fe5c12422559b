package com.garvibex.app.ui

import kotlin.math.max

/**
 * Converts one local car photo into a transparent cutout whenever the vehicle is a
 * single foreground subject over a removable background, and computes the boxes
 * used to fit the result into a target area.
 */
object CarCutout {

    /** Alpha at or below this value is treated as empty background. */
    const val ALPHA_EMPTY = 8

    /** Default per-channel colour distance still counted as background. */
    const val DEFAULT_TOLERANCE = 30

    /**
     * If more than this fraction of pixels are already (near) transparent, treat the
     * asset as a pre-authored cutout and leave it untouched.
     */
    private const val ALREADY_CUTOUT_RATIO = 0.02f

    /** Bounds on the fraction of pixels the flood fill may remove. */
    private const val MIN_REMOVED_RATIO = 0.05f
    /**
     * Outside this removed-fraction range, removeBackground returns the input unchanged.
     */
    private const val MAX_REMOVED_RATIO = 0.78f

    /** Inclusive bounding box of non-background content. */
    data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width: Int get() = right - left + 1
        val height: Int get() = bottom - top + 1
        /**
         * The +1 measures the pixel span, so left=0 and right=9 give 5.0, not 4.5.
         */
        val centerX: Float get() = (left + right + 1) / 2f
        val centerY: Float get() = (top + bottom + 1) / 2f
    }

    /** Axis-aligned fit rectangle (left/top plus size). */
    data class FitRect(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
    ) {
        val right: Float get() = left + width
        val bottom: Float get() = top + height
    }

    /** Pixels after background removal plus whether it was applied. */
    data class Cutout(
        val pixels: IntArray,
        val removed: Boolean,
    )

    /**
     * Contain fit: largest rect that keeps [content] aspect, fully inside [target].
     *
     * [target] uses the same inclusive-pixel box convention as [contentBox] (width/height
     * are {@code right - left + 1} / {@code bottom - top + 1}).
     */
    fun containRect(content: Box, target: Box): FitRect {
        if (content.width <= 0 || content.height <= 0) {
            return FitRect(target.left.toFloat(), target.top.toFloat(), 0f, 0f)
        }
        /**
         * Content 200x100 in target 100x100 gives scale 0.5, so the rect is 100x50, centred.
         */
        val scale = minOf(
            target.width.toFloat() / content.width,
            target.height.toFloat() / content.height,
        )
        val w = content.width * scale
        val h = content.height * scale
        return FitRect(
            left = target.centerX - w / 2f,
            top = target.centerY - h / 2f,
            width = w,
            height = h,
        )
    }

    /**
     * Place a car rect in a canvas: keep true aspect, scale down only when the fit is
     * larger than the canvas, keep the fit's center, then clamp into the canvas (never squash).
     */
    fun placeRect(content: Box, target: Box, canvasWidth: Int, canvasHeight: Int): FitRect {
        var rect = containRect(content, target)
        if (rect.width <= 0f || rect.height <= 0f || canvasWidth <= 0 || canvasHeight <= 0) {
            return rect
        }
        // Only shrink to fit the canvas, never enlarge.
        val fit = minOf(
            if (rect.width > canvasWidth) canvasWidth / rect.width else 1f,
            if (rect.height > canvasHeight) canvasHeight / rect.height else 1f,
            1f,
        )
        val w = rect.width * fit
        val h = rect.height * fit
        val cx = rect.left + rect.width / 2f
        val cy = rect.top + rect.height / 2f
        // The max with 0 keeps coerceIn's range valid if float rounding leaves w just above the
        // canvas width.
        val left = (cx - w / 2f).coerceIn(0f, maxOf(canvasWidth - w, 0f))
        val top = (cy - h / 2f).coerceIn(0f, maxOf(canvasHeight - h, 0f))
        rect = FitRect(left, top, w, h)
        return rect
    }

    /** Fraction of pixels whose alpha is at or below [alphaThreshold]. */
    fun transparentRatio(pixels: IntArray, alphaThreshold: Int = ALPHA_EMPTY): Float {
        if (pixels.isEmpty()) return 0f
        var t = 0
        for (c in pixels) {
            val a = (c ushr 24) and 0xff
            if (a <= alphaThreshold) t++
        }
        return t / pixels.size.toFloat()
    }

    /**
     * Remove opaque background flood-filled from the image border. Returns the
     * input unchanged (with [Cutout.removed] false) when there is no usable
     * background or when the removed fraction is outside the safe range.
     */
    fun removeBackground(
        pixels: IntArray,
        width: Int,
        height: Int,
        tolerance: Int = DEFAULT_TOLERANCE,
    ): Cutout {
        if (width <= 0 || height <= 0 || pixels.size < width * height) {
            return Cutout(pixels, false)
        }
        // More than 2% near-transparent pixels means the image already has alpha, so it is kept as
        // is.
        if (transparentRatio(pixels) > ALREADY_CUTOUT_RATIO) {
            return Cutout(pixels, false)
        }

        // Null means no single coarse colour dominates the border.
        val border = borderColor(pixels, width, height) ?: return Cutout(pixels, false)
        val bgR = border.first
        val bgG = border.second
        val bgB = border.third

        // The fill reads the original pixels, and a rejected result returns them untouched.
        val out = pixels.copyOf()
        val n = width * height
        val visited = BooleanArray(n)
        // A size of n is enough because visited is set on enqueue, so each index enters at most
        // once.
        val queue = IntArray(n)
        var qH = 0
        var qT = 0

        fun enqueue(idx: Int) {
            if (isBackground(visited, pixels, bgR, bgG, bgB, tolerance, idx)) {
                visited[idx] = true
                queue[qT++] = idx
            }
        }

        // Corner pixels are offered twice, and the second offer is a no-op.
        for (x in 0 until width) {
            enqueue(x)
            enqueue((height - 1) * width + x)
        }
        for (y in 0 until height) {
            val row = y * width
            enqueue(row)
            enqueue(row + width - 1)
        }

        // No border pixel is close enough to the background colour.
        if (qT == 0) return Cutout(pixels, false)

        while (qH < qT) {
            val idx = queue[qH++]
            // This is a 4-connected fill, so diagonal-only gaps stop it.
            val x = idx % width
            val y = idx / width
            if (x > 0) enqueue(idx - 1)
            if (x < width - 1) enqueue(idx + 1)
            if (y > 0) enqueue(idx - width)
            if (y < height - 1) enqueue(idx + width)
        }

        var removed = 0
        for (i in 0 until n) if (visited[i]) removed++
        val removedRatio = removed / n.toFloat()
        if (removedRatio < MIN_REMOVED_RATIO || removedRatio > MAX_REMOVED_RATIO) {
            return Cutout(pixels, false)
        }

        for (i in 0 until n) {
            // This clears alpha only and keeps RGB.
            if (visited[i]) out[i] = out[i] and 0x00FFFFFF
        }

        // Cheap 1px edge feather.
        val tol = tolerance.toFloat()
        // With tolerance 30, soft is 66. Then d=48 gives t=0.5 and halves alpha, d<=30 gives 0
        // alpha, and d>=66 keeps alpha.
        val soft = tol * 2.2f
        for (idx in 0 until n) {
            if (visited[idx]) continue
            val x = idx % width
            val y = idx / width
            // Only kept pixels 4-adjacent to removed background are softened.
            val touchesBg = (x > 0 && visited[idx - 1]) ||
                (x < width - 1 && visited[idx + 1]) ||
                (y > 0 && visited[idx - width]) ||
                (y < height - 1 && visited[idx + width])
            if (!touchesBg) continue
            val c = out[idx]
            val a0 = (c ushr 24) and 0xff
            if (a0 == 0) continue
            val r = (c shr 16) and 0xff
            val g = (c shr 8) and 0xff
            val b = c and 0xff
            val d = max(abs(r - bgR), max(abs(g - bgG), abs(b - bgB))).toFloat()
            if (d >= soft) continue
            val t = ((d - tol) / (soft - tol)).coerceIn(0f, 1f)
            val na = (a0 * t).toInt().coerceIn(0, a0)
            out[idx] = (c and 0x00FFFFFF) or (na shl 24)
        }

        return Cutout(out, true)
    }

    private fun isBackground(
        visited: BooleanArray,
        pixels: IntArray,
        bgR: Int,
        bgG: Int,
        bgB: Int,
        tolerance: Int,
        idx: Int,
    ): Boolean {
        // Queued pixels report false, which stops re-enqueueing.
        if (visited[idx]) return false
        val c = pixels[idx]
        val r = (c shr 16) and 0xff
        val g = (c shr 8) and 0xff
        val b = c and 0xff
        // Alpha is ignored, so only RGB distance matters.
        return max(abs(r - bgR), max(abs(g - bgG), abs(b - bgB))) <= tolerance
    }

    /** Inclusive content bbox, or null when no row has at least [minRun] opaque pixels. */
    fun contentBox(
        pixels: IntArray,
        width: Int,
        height: Int,
        alphaThreshold: Int = ALPHA_EMPTY,
        minRun: Int = 2,
    ): Box? {
        if (width <= 0 || height <= 0 || pixels.size < width * height) return null
        var left = width
        var top = height
        var right = -1
        var bottom = -1
        for (y in 0 until height) {
            val row = y * width
            var firstX = -1
            var lastX = -1
            var opaqueInRow = 0
            for (x in 0 until width) {
                val a = (pixels[row + x] ushr 24) and 0xff
                if (a > alphaThreshold) {
                    opaqueInRow++
                    if (firstX < 0) firstX = x
                    lastX = x
                }
            }
            // Rows with fewer than minRun opaque pixels add nothing to any edge, so stray specks
            // are skipped.
            if (opaqueInRow < minRun) continue
            if (firstX < left) left = firstX
            if (lastX > right) right = lastX
            if (y < top) top = y
            if (y > bottom) bottom = y
        }
        if (right < 0 || bottom < 0) return null
        return Box(left, top, right, bottom)
    }

    /**
     * Average colour of the most common coarse colour bin on the image border, or null
     * when that bin covers less than 45% of the border samples.
     */
    private fun borderColor(pixels: IntArray, width: Int, height: Int): Triple<Int, Int, Int>? {
        val bins = 64
        val cnt = IntArray(bins)
        val sumR = IntArray(bins)
        val sumG = IntArray(bins)
        val sumB = IntArray(bins)

        fun sample(idx: Int) {
            val c = pixels[idx]
            val a = (c ushr 24) and 0xff
            if (a <= ALPHA_EMPTY) return
            val r = (c shr 16) and 0xff
            val g = (c shr 8) and 0xff
            val b = c and 0xff
            // The top 2 bits of each channel form the bin. For example, r=200, g=100, b=10 gives
            // (3 shl 4) or (1 shl 2) or 0 = 52.
            val bin = ((r shr 6) shl 4) or ((g shr 6) shl 2) or (b shr 6)
            cnt[bin]++
            sumR[bin] += r
            sumG[bin] += g
            sumB[bin] += b
        }

        for (x in 0 until width) {
            sample(x)
            sample((height - 1) * width + x)
        }
        for (y in 0 until height) {
            val row = y * width
            sample(row)
            sample(row + width - 1)
        }

        var best = -1
        var bestC = 0
        for (i in 0 until bins) {
            if (cnt[i] > bestC) {
                bestC = cnt[i]
                best = i
            }
        }
        if (best < 0 || bestC <= 0) return null
        // This counts corners twice, as the sampling loops do. Transparent samples are skipped but
        // still count here. For 100x50 the total is 300, so at least 135 samples must match.
        val total = (width + height) * 2
        if (bestC / total.toFloat() < 0.45f) return null
        return Triple(
            sumR[best] / bestC,
            sumG[best] / bestC,
            sumB[best] / bestC,
        )
    }

    private fun abs(v: Int): Int = if (v < 0) -v else v
}
