/*
 * Keeps one JPEG per backdrop kind under filesDir/custom_backdrop and reads it back as a bitmap.
 * save compresses on the IO dispatcher into a .tmp sibling, then deletes the old file and renames
 * the temp into its place. load, exists and version only look at the final file name, so they
 * never see the temp file. Every failure ends as null, false or a no-op instead of an exception.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自定义背景图的存取。文件存在应用私有目录，按 [CustomBackdropKind] 分文件名。
 * 保存在 [Dispatchers.IO] 上进行；读不到/解码失败返回 null，不抛错。
 */
object CustomBackdropStore {

    private const val DIR = "custom_backdrop"
    // JPEG 压缩质量
    private const val QUALITY = 88

    private fun dir(context: Context) = File(context.filesDir, DIR)

    fun file(context: Context, kind: CustomBackdropKind): File = File(dir(context), kind.fileName)

    /**
     * An empty file counts as absent, matching the length check in load.
     */
    fun exists(context: Context, kind: CustomBackdropKind): Boolean =
        file(context, kind).let { it.isFile && it.length() > 0 }

    /** 文件最后修改时间；没有文件时为 0。 */
    fun version(context: Context, kind: CustomBackdropKind): Long =
        file(context, kind).let { if (it.isFile) it.lastModified() else 0L }

    /** 读出图片（ARGB_8888）；没有/解码失败返回 null。 */
    fun load(context: Context, kind: CustomBackdropKind): Bitmap? = runCatching {
        val f = file(context, kind)
        if (!f.isFile || f.length() <= 0) return@runCatching null
        BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    }.getOrNull()

    /** 先写到临时文件再改名替换旧文件；任何失败都返回 false。 */
    suspend fun save(context: Context, kind: CustomBackdropKind, bitmap: Bitmap): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                val d = dir(context).apply { if (!isDirectory) mkdirs() }
                val out = File(d, kind.fileName)
                val tmp = File(d, kind.fileName + ".tmp")
                // compress returns false when it cannot encode the bitmap; the save then ends with
                // false and the temp file deleted.
                val written = tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
                if (!written) {
                    tmp.delete()
                    return@runCatching false
                }
                if (out.exists()) out.delete()
                // The Boolean from the rename becomes the result of save, and getOrDefault turns
                // any thrown exception into false.
                tmp.renameTo(out)
            }.getOrDefault(false)
        }

    fun clear(context: Context, kind: CustomBackdropKind) {
        runCatching { file(context, kind).delete() }
    }
}
