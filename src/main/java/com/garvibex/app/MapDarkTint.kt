/*
 * Darkens map tiles pixel by pixel. Brightness is inverted from each pixel's strongest channel,
 * the channels are scaled to that level, and an equal grey share is added to reduce saturation.
 * darken copies out the pixels, transforms them, and returns a new ARGB_8888 bitmap.
 */
package com.garvibex.app

import android.graphics.Bitmap
import kotlin.math.roundToInt

/**
 * 地图瓦片的深色染色：按每个像素最亮通道反向定亮度，再叠一截残留分量并褪去部分饱和度。
 */
object MapDarkTint {
    /** 残留分量比例 */
    private const val DESATURATE = 0.2f

    /** 整图染色（像素级），Alpha 原样保留；空图原样返回。 */
    fun darken(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        if (w <= 0 || h <= 0) return source
        val pixels = IntArray(w * h)
        source.getPixels(pixels, 0, w, 0, 0, w, h)
        transform(pixels)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            it.setPixels(pixels, 0, w, 0, 0, w, h)
        }
    }

    /** 像素级变换（原地修改 ARGB 像素数组）。 */
    fun transform(pixels: IntArray) {
        for (i in pixels.indices) {
            val p = pixels[i]
            val a = (p ushr 24) and 0xFF
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            val maxC = maxOf(r, g, b)
            // 按最亮通道定目标亮度：越亮的像素压得越暗
            val mul = (2.0f * (255 - maxC)).toInt().coerceIn(0, 255)
            if (maxC == 0) {
                pixels[i] = (a shl 24) or 0xFFFFFF  // 纯黑变纯白
            } else {
                val f = mul.toFloat() / maxC
                val add = mul * DESATURATE           // 三通道相同的残留分量，褪去部分饱和度
                // Example: (200,100,50) gives maxC 200, mul 110, f 0.55 and add 22, so the result
                // is (88+22, 44+22, 22+22) = (110,66,44).
                val nr = (r * f * 0.8f + add).roundToInt().coerceIn(0, 255)
                val ng = (g * f * 0.8f + add).roundToInt().coerceIn(0, 255)
                val nb = (b * f * 0.8f + add).roundToInt().coerceIn(0, 255)
                pixels[i] = (a shl 24) or (nr shl 16) or (ng shl 8) or nb
            }
        }
    }
}
