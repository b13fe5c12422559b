package com.garvibex.app.ui

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min

object WallpaperCropMath {
    /**
     * Crop what the frame reveals. `offset` packs the pan in view pixels (x in the high 32 bits, y in the low 32 bits).
     * Returns null when sizes are invalid or cropping fails.
     */
    fun crop_A5_d8yw(
        source: Bitmap,
        frameWidth: Int,
        frameHeight: Int,
        zoom: Float,
        offset: Long,
        outputWidth: Int,
    ): Bitmap? {
        if (frameWidth <= 0 || frameHeight <= 0 || source.width <= 0 || source.height <= 0) return null
        val z = zoom.coerceIn(1f, 3f)
        // This is the cover scale: at zoom 1 the source fills the frame on both axes.
        val base = max(frameWidth.toFloat() / source.width, frameHeight.toFloat() / source.height)
        val scale = base * z
        val cropW = frameWidth / scale
        val cropH = frameHeight / scale
        // The pan is converted from view pixels to source pixels. For example, at scale 2 a pan of
        // x = 100 puts the crop center 50 px left of the source center.
        val cx = source.width / 2f - Float.fromBits((offset ushr 32).toInt()) / scale
        val cy = source.height / 2f - Float.fromBits(offset.toInt()) / scale
        val sw = cropW.toInt().coerceIn(1, source.width)
        val sh = cropH.toInt().coerceIn(1, source.height)
        // Clamping keeps the rectangle inside the source, so a pan past an edge stops at that
        // edge.
        val sx = (cx - cropW / 2f).toInt().coerceIn(0, source.width - sw)
        val sy = (cy - cropH / 2f).toInt().coerceIn(0, source.height - sh)
        val cropped = runCatching { Bitmap.createBitmap(source, sx, sy, sw, sh) }.getOrNull() ?: return null
        if (outputWidth <= 0 || cropped.width == outputWidth) return cropped
        // Keeps the crop's aspect ratio. For example, 500×1000 scaled to width 1080 gives height
        // 2160.
        val h = (cropped.height.toFloat() * outputWidth / cropped.width).toInt().coerceAtLeast(1)
        val scaled = runCatching { Bitmap.createScaledBitmap(cropped, outputWidth, h, true) }.getOrNull() ?: cropped
        // If scaling fails, the crop itself is returned unscaled.
        if (scaled !== cropped && cropped !== source) cropped.recycle()
        return scaled
    }

    /** Fit a frame with `aspectRatio = width / height` into available dp space. */
    fun frameSizeDp(availableWidth: Float, availableHeight: Float, aspectRatio: Float): Pair<Float, Float> {
        if (aspectRatio <= 0f) return 0f to 0f
        // Width is capped at 88% of the available width, and height at 78% of the available
        // height.
        val target = min(availableWidth * 0.88f, availableHeight * 0.78f * aspectRatio)
        return target to target / aspectRatio
    }
}
