package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 每辆车（按 VIN）的自定义车模：处理后的透明底 PNG 与导入时的原图各存一份。
 * 对齐 = 把车身的不透明外框缩放、摆到模板（官方车图）车身外框的位置，画布与模板同尺寸。
 */
object CarModelStore {

    /** 导入结果：[backgroundRemoved] 抠掉了纯色背景，[aligned] 按官方图比例对齐了。 */
    data class Imported(val bitmap: Bitmap, val backgroundRemoved: Boolean, val aligned: Boolean)

    private fun file(context: Context, vin: String, raw: Boolean) =
        File(File(context.filesDir, "car_model_custom"), if (raw) "${vin}_raw.png" else "$vin.png")

    fun exists(context: Context, vin: String): Boolean = vin.isNotBlank() && file(context, vin, false).isFile

    fun load(context: Context, vin: String): Bitmap? = decode(file(context, vin, false))

    fun loadRaw(context: Context, vin: String): Bitmap? = decode(file(context, vin, true))

    fun save(context: Context, vin: String, bitmap: Bitmap): Boolean = write(file(context, vin, false), bitmap)

    fun saveRaw(context: Context, vin: String, bitmap: Bitmap): Boolean = write(file(context, vin, true), bitmap)

    fun clear(context: Context, vin: String) {
        runCatching { file(context, vin, false).delete(); file(context, vin, true).delete() }
    }

    private fun decode(f: File): Bitmap? =
        runCatching { if (f.isFile) BitmapFactory.decodeFile(f.absolutePath) else null }.getOrNull()

    private fun write(f: File, bitmap: Bitmap): Boolean = runCatching {
        f.parentFile?.mkdirs()
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.getOrDefault(false)

    /** 不透明像素的外框；全透明为 null。 */
    private fun opaqueBounds(bmp: Bitmap): Rect? {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        var l = w; var t = h; var r = -1; var b = -1
        for (y in 0 until h) for (x in 0 until w) {
            if (Color.alpha(px[y * w + x]) > 16) {
                if (x < l) l = x; if (x > r) r = x; if (y < t) t = y; if (y > b) b = y
            }
        }
        return if (r < 0) null else Rect(l, t, r + 1, b + 1)
    }

    /** 车身碰到了画布边缘，说明被裁切过。 */
    fun isClipped(bmp: Bitmap): Boolean {
        val r = opaqueBounds(bmp) ?: return false
        return r.left == 0 || r.top == 0 || r.right == bmp.width || r.bottom == bmp.height
    }

    /** 把 [raw] 的车身按宽度缩放，底边对齐摆进模板车身外框；画布与模板同尺寸。 */
    fun alignToTemplate(raw: Bitmap, template: Bitmap): Bitmap? {
        val src = opaqueBounds(raw) ?: return null
        val dst = opaqueBounds(template) ?: return null
        val scale = dst.width().toFloat() / src.width()
        val h = (src.height() * scale).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(template.width, template.height, Bitmap.Config.ARGB_8888)
        val to = Rect(dst.left, dst.bottom - h, dst.right, dst.bottom)
        Canvas(out).drawBitmap(raw, src, to, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /** 已与模板对齐（同尺寸、车身外框相差不到 2px）时原样返回 [base]，否则重新对齐。 */
    fun normalizeToTemplate(base: Bitmap, template: Bitmap): Bitmap? {
        val a = opaqueBounds(base) ?: return null
        val t = opaqueBounds(template) ?: return null
        val same = base.width == template.width && base.height == template.height &&
            abs(a.left - t.left) <= 2 && abs(a.right - t.right) <= 2 && abs(a.bottom - t.bottom) <= 2
        return if (same) base else alignToTemplate(base, template)
    }

    /** 车身着色：保留明暗，把色相/饱和度按 [strength]（0..1）推向 [targetArgb]。 */
    fun tint(source: Bitmap, targetArgb: Int, strength: Float): Bitmap {
        val w = source.width; val h = source.height
        val px = IntArray(w * h).also { source.getPixels(it, 0, w, 0, 0, w, h) }
        val target = FloatArray(3).also { Color.colorToHSV(targetArgb, it) }
        val hsv = FloatArray(3)
        val s = strength.coerceIn(0f, 1f)
        for (i in px.indices) {
            val a = Color.alpha(px[i])
            if (a == 0) continue
            Color.colorToHSV(px[i], hsv)
            hsv[0] = target[0]
            hsv[1] = hsv[1] + (target[1] - hsv[1]) * s
            px[i] = Color.HSVToColor(a, hsv)
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** 四角同色时当作纯色背景，把与之相近的像素抠成透明；不是纯色背景返回 null。 */
    private fun removeBackground(bmp: Bitmap): Bitmap? {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val corners = listOf(px[0], px[w - 1], px[(h - 1) * w], px[h * w - 1])
        val bg = corners[0]
        fun near(c: Int) = abs(Color.red(c) - Color.red(bg)) + abs(Color.green(c) - Color.green(bg)) +
            abs(Color.blue(c) - Color.blue(bg)) < 48
        if (Color.alpha(bg) < 255 || !corners.all(::near)) return null
        for (i in px.indices) if (near(px[i])) px[i] = Color.TRANSPARENT
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** 从相册导入：抠纯色背景、有官方图就按其比例对齐，原图与成品都存下；读不出来返回 null。 */
    suspend fun import(context: Context, vin: String, uri: Uri, reference: Bitmap?): Imported? =
        withContext(Dispatchers.IO) {
            val src = runCatching {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()?.copy(Bitmap.Config.ARGB_8888, false) ?: return@withContext null
            val cut = removeBackground(src)
            val raw = cut ?: src
            val aligned = reference?.let { alignToTemplate(raw, it) }
            val result = aligned ?: raw
            if (!save(context, vin, result)) return@withContext null
            saveRaw(context, vin, raw)
            Imported(result, backgroundRemoved = cut != null, aligned = aligned != null)
        }
}
