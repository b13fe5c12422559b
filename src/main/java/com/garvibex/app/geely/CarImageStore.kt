/*
 * Keeps one user-chosen car picture as a PNG in app-private storage. save decodes the given bytes,
 * shrinks anything wider than 900px and writes the file. load decodes the file back and holds the
 * last bitmap in memory, keyed on the file's modification time. Both save and clear drop that
 * in-memory copy, so the next load rereads the file.
 */
package com.garvibex.app.geely

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/**
 * 把用户选择的车辆图片保存到应用私有目录 filesDir/car_model.png。
 */
object CarImageStore {

    private fun file(context: Context): File = File(context.filesDir, "car_model.png")

    fun has(context: Context): Boolean = file(context).exists()

    fun path(context: Context): String = file(context).absolutePath

    /** 写入用户选择的图片字节；宽度大于 900px 时等比缩小。成功返回 true。 */
    fun save(context: Context, bytes: ByteArray): Boolean = runCatching {
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching false
        val maxWidth = 900f
        // Only width is limited, and height follows the same scale: an 1800x1200 image gives scale
        // 0.5 and is written as 900x600, while anything 900px wide or less keeps scale 1 and is
        // written unchanged.
        val scale = if (src.width > maxWidth) maxWidth / src.width else 1f
        val out = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                src,
                (src.width * scale).toInt(),
                (src.height * scale).toInt(),
                true,
            )
        } else {
            src
        }
        FileOutputStream(file(context)).use { out.compress(Bitmap.CompressFormat.PNG, 92, it) }
        cached = null
        cachedStamp = 0L
        true
    }.getOrDefault(false)

    fun clear(context: Context) {
        runCatching { file(context).delete() }
        cached = null
        cachedStamp = 0L
    }

    // 按文件修改时间缓存解码结果，避免反复解码同一张图。
    private var cached: Bitmap? = null
    private var cachedStamp = 0L

    fun load(context: Context): Bitmap? = runCatching {
        val f = file(context)
        if (!f.exists()) {
            cached = null
            cachedStamp = 0L
            return@runCatching null
        }
        val stamp = f.lastModified()
        // The cached bitmap is reused only while the file's lastModified still equals the stamp
        // recorded when it was decoded; any other value falls through to a fresh decode.
        cached?.let { if (stamp == cachedStamp) return@runCatching it }
        BitmapFactory.decodeFile(f.absolutePath).also {
            cached = it
            cachedStamp = stamp
        }
    }.getOrNull()
}
