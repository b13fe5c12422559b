/*
 * Keeps one PNG car image per VIN under filesDir/widget/car, and a blank VIN shares a "default"
 * file. save writes a temp file, deletes the old image and renames the temp file into place. load
 * reads the bounds first, then decodes again, downsampled by sampleSize. load, save, clear and
 * clearAll are synchronized on the object, and their failures are swallowed into null, false or no
 * effect.
 */
package com.garvibex.app.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * 小组件车型图的本地存储.
 */
object WidgetCarImage {

    private const val DIR = "widget/car"
    private const val MAX_WIDTH = 440 // 读取时降采样的宽度上限

    fun file(context: Context, vin: String): File =
        File(File(context.filesDir, DIR), "car_${vin.ifBlank { "default" }}.png")

    fun exists(context: Context, vin: String): Boolean {
        val f = file(context, vin)
        return f.isFile && f.length() > 0L
    }

    @Synchronized
    fun load(context: Context, vin: String): Bitmap? = runCatching {
        val f = file(context, vin)
        // A missing or zero-length file counts as no image, so neither decode runs.
        if (!f.isFile || f.length() <= 0L) return@runCatching null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, bounds)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        BitmapFactory.decodeFile(f.absolutePath, opts)
    }.getOrNull()

    @Synchronized
    fun save(context: Context, vin: String, bitmap: Bitmap): Boolean = runCatching {
        val target = file(context, vin)
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.tmp")
        // When compress returns false, the partial temp file is removed; otherwise save returns
        // the rename's result, so a failed rename also gives false.
        if (!tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }) {
            tmp.delete()
            return@runCatching false
        }
        if (target.exists()) target.delete()
        tmp.renameTo(target)
    }.getOrDefault(false)

    @Synchronized
    fun clear(context: Context, vin: String) {
        runCatching { file(context, vin).delete() }
    }

    @Synchronized
    fun clearAll(context: Context) {
        runCatching { File(context.filesDir, DIR).listFiles()?.forEach { it.delete() } }
    }

    private fun sampleSize(width: Int): Int {
        if (width <= 0 || width <= MAX_WIDTH) return 1
        var size = 1
        // Doubles while the sampled width stays at or above 440: 1000 gives 2 (decoded width 500),
        // and 2000 gives 4 (also 500).
        while (width / (size * 2) >= MAX_WIDTH) size *= 2
        return size
    }
}
