/*
 * Keeps one custom avatar as a PNG in filesDir. import decodes a picked image, scales it so its
 * longer side is at most 512 px, and writes it. load decodes it back, exists checks for a
 * non-empty file, and clear deletes it. Failures become null or false instead of exceptions.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自定义头像的存取：一张缩到 [MAX_SIDE] 以内的 PNG，存在应用私有目录。
 * 读不到/解码失败返回 null，不抛错。
 */
object AvatarStore {

    private const val FILE = "custom_avatar.png"
    private const val MAX_SIDE = 512

    private fun file(context: Context) = File(context.filesDir, FILE)

    fun exists(context: Context): Boolean = file(context).let { it.isFile && it.length() > 0 }

    fun load(context: Context): Bitmap? = runCatching {
        if (!exists(context)) null else BitmapFactory.decodeFile(file(context).absolutePath)
    }.getOrNull()

    /** 从相册选的图导入为头像；读不出来或写不进去返回 false。 */
    suspend fun import(context: Context, uri: Uri): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val src = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return@runCatching false
            // The scale is capped at 1, so small images are never enlarged; a 2048×1024 source
            // gives 0.25 and is saved as 512×256.
            val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(src.width, src.height))
            val bmp = if (scale < 1f) {
                Bitmap.createScaledBitmap(src, (src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), true)
            } else src
            file(context).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.getOrDefault(false)
    }

    fun clear(context: Context) {
        runCatching { file(context).delete() }
    }
}
