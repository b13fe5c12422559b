/*
 * Keeps one parking-space JPEG in a private "parking" folder under filesDir, using a
 * capture-then-commit flow. captureFile hands out an emptied temp file for the camera, commit
 * renames it over the saved photo and stamps the capture time, and discard removes only the temp
 * file. Readers treat the saved file as present only when its length is non-zero, so an empty file
 * counts as no photo. load decodes a downsampled bitmap, and a synchronized map caches thumbnail
 * sizes keyed by path, modified time, length and thumb size.
 */
package com.garvibex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * 车位照片的本地落地：车位页拍照现场抓一张 JPEG。
 *
 * 照片只写在设备私有目录（filesDir/parking/space.jpg），只留最新一张。
 */
object ParkingPhotoStore {
    private const val DIR = "parking"
    private const val PHOTO = "space.jpg"

    // 拍摄中临时文件：每次拍摄前被清空，避免上一次失败的捕获残留当成新图。
    // 保存才 commit 成 PHOTO；撤销只删这个文件，PHOTO 里已保存的照片安然不动。
    private const val CAPTURE = "capture.jpg"

    /**
     * Every accessor goes through here, so the folder exists before any file under it is opened;
     * the mkdirs result is ignored.
     */
    private fun dir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    fun photoFile(context: Context): File = File(dir(context), PHOTO)

    /**
     * The old file is deleted each time this is called, so call it right before a capture, not
     * after one, or the new image is wiped.
     */
    fun captureFile(context: Context): File = File(dir(context), CAPTURE).apply {
        // 上一次失败 / 被撤销的捕获不能残留。
        runCatching { if (exists()) delete() }
    }

    fun hasPhoto(context: Context): Boolean = photoFile(context).length() > 0L

    /** 当前已保存照片的存储时间（文件 lastModified）；无照片返 0。 */
    fun savedAt(context: Context): Long = photoFile(context).takeIf { it.length() > 0L }?.lastModified() ?: 0L

    /**
     * 让 [CAPTURE] 的图成为当前照片，时间戳 = [takenAt]（拍摄时刻，不是保存时刻）。
     * 先试 rename；失败就删掉旧照片再 rename 一次，仍失败返 false。
     */
    fun commit(context: Context, takenAt: Long = System.currentTimeMillis()): Boolean {
        return runCatching {
            val src = File(dir(context), CAPTURE)
            // A missing or empty capture leaves the saved photo untouched and returns false.
            if (src.length() <= 0L) return@runCatching false
            val dest = photoFile(context)
            // If the first rename fails, the previous photo is deleted and the rename is tried
            // once more.
            val ok = src.renameTo(dest) || run {
                dest.delete()
                src.renameTo(dest)
            }
            // The setLastModified result is ignored; when it succeeds, savedAt reports takenAt
            // rather than the commit time.
            if (ok) dest.setLastModified(takenAt)
            ok && dest.length() > 0L
        }.getOrDefault(false)
    }

    /** 撤销一次拍摄：只动临时 CAPTURE，已保存的 PHOTO 不受影响。 */
    fun discard(context: Context) {
        runCatching { File(dir(context), CAPTURE).delete() }
    }

    /**
     * 读照片缩略图：先只解码宽高判断压缩比例，
     * 再用 inSampleSize 压到 [maxSize] 附近降内存。
     */
    fun load(context: Context, maxSize: Int): Bitmap? = runCatching {
        val f = photoFile(context)
        if (f.length() <= 0L) return@runCatching null
        var sample = 1
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, bounds)
        val longSide = maxOf(bounds.outWidth, bounds.outHeight)
        // Example: with a long side of 4000 and a maxSize of 1000, sample goes 1, 2, 4 and stops
        // because 4000/4 is not above 1000. If reading the bounds fails, longSide is 0 and sample
        // stays 1.
        if (longSide > 0) while (longSide / sample > maxSize) sample *= 2
        BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()

    /** 已保存的照片文件；没有照片返 null。 */
    fun file(context: Context): File? = photoFile(context).takeIf { it.length() > 0L }

    /** 照片宽高按路径、修改时间、大小和缩略尺寸记下，换了照片就重新读。 */
    data class ParkingThumbSnapshot(val path: String, val modifiedAt: Long, val length: Long, val thumbSize: Int)
    data class ParkingThumbBounds(val width: Int, val height: Int)
    /**
     * The key includes modified time and length, so a replaced photo misses old entries; entries
     * are removed only by clearBounds.
     */
    private val bounds = HashMap<ParkingThumbSnapshot, ParkingThumbBounds>()

    fun cachedBounds(snapshot: ParkingThumbSnapshot): ParkingThumbBounds? = synchronized(bounds) { bounds[snapshot] }

    /**
     * Returns size so the caller can store the value and use it in one expression.
     */
    fun storeBounds(snapshot: ParkingThumbSnapshot, size: ParkingThumbBounds): ParkingThumbBounds =
        size.also { synchronized(bounds) { bounds[snapshot] = it } }

    fun clearBounds() = synchronized(bounds) { bounds.clear() }

    fun delete(context: Context) {
        runCatching { photoFile(context).delete() }
    }

    /** 清空车位目录里所有文件（含未保存的 CAPTURE 草稿和已存 PHOTO）。 */
    fun clear(context: Context) {
        // Unlike delete, this also removes a pending capture; the folder itself stays.
        runCatching { dir(context).listFiles()?.forEach { it.delete() } }
    }
}
