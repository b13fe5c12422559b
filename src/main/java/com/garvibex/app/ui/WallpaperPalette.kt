/*
 * Finds an accent colour in wallpaper pixels: opaque, saturated, mid-bright pixels are binned by
 * hue and weighted by saturation times value. The heaviest bin's weighted average RGB is then
 * clamped in saturation and brightness for light or dark mode.
 */
package com.garvibex.app.ui

import android.graphics.Color

/**
 * 从壁纸像素里取强调色：按色相分桶、以饱和度加权，取最重的一桶的平均色，
 * 再按日/夜模式把明度拉到读得清的范围。全是灰色时返回 null。
 */
object WallpaperPalette {

    private const val BUCKETS = 12

    fun accentFrom(pixels: IntArray, width: Int, height: Int, dark: Boolean): Int? {
        val weight = FloatArray(BUCKETS)
        val sum = Array(BUCKETS) { FloatArray(3) }
        val hsv = FloatArray(3)
        // The min keeps the loop inside the array when it is shorter than width times height.
        for (i in 0 until minOf(pixels.size, width * height)) {
            val p = pixels[i]
            if (Color.alpha(p) < 128) continue
            Color.colorToHSV(p, hsv)
            // 近灰、过暗或过亮的像素不算颜色
            if (hsv[1] < 0.2f || hsv[2] < 0.15f || hsv[2] > 0.97f) continue
            // For example, hue 200 gives 200/360 × 12 = 6.67, which lands in bucket 6. Hue 360
            // would give 12, which the clamp folds into bucket 11.
            val b = (hsv[0] / 360f * BUCKETS).toInt().coerceIn(0, BUCKETS - 1)
            val w = hsv[1] * hsv[2]
            weight[b] += w
            sum[b][0] += Color.red(p) * w; sum[b][1] += Color.green(p) * w; sum[b][2] += Color.blue(p) * w
        }
        val best = weight.indices.maxByOrNull { weight[it] } ?: return null
        // If every pixel was skipped, all weights are zero and the result is null.
        if (weight[best] <= 0f) return null
        val w = weight[best]
        Color.colorToHSV(Color.rgb((sum[best][0] / w).toInt(), (sum[best][1] / w).toInt(), (sum[best][2] / w).toInt()), hsv)
        // For example, an average of saturation 0.2 and value 0.9 becomes 0.35 and 0.9 in dark
        // mode, or 0.35 and 0.65 in light mode.
        hsv[1] = hsv[1].coerceAtLeast(0.35f)
        hsv[2] = if (dark) hsv[2].coerceIn(0.7f, 0.95f) else hsv[2].coerceIn(0.35f, 0.65f)
        return Color.HSVToColor(hsv)
    }
}
