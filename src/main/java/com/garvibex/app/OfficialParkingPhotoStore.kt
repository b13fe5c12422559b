/*
 * Keeps one parking photo under filesDir/parking, plus SharedPreferences metadata: the owning VIN,
 * the upload time and the local save time. Each per-VIN reader goes through belongsTo, so a photo
 * saved for one VIN is hidden from any other. save writes to a temp file and renames it over the
 * photo before it records the metadata.
 */
package com.garvibex.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/** 官方停车照片只保存最近一张，按 VIN 归属。 */
object OfficialParkingPhotoStore {
    private const val PREFS = "garvibex_parking_photo"
    private const val KEY_VIN = "official_vin"
    private const val KEY_UPLOAD = "official_upload_time"
    private const val KEY_SAVED = "official_saved_at"
    private const val PHOTO = "official.jpg"
    private const val TEMP = "official.jpg.new"
    private const val DIR = "parking"

    /**
     * mkdirs runs on every call, so the directory exists before any file in it is opened.
     */
    private fun dir(context: Context) = File(context.filesDir, DIR).apply { mkdirs() }
    fun photoFile(context: Context) = File(dir(context), PHOTO)
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A blank VIN never matches, and an unset stored VIN matches nothing.
     */
    fun belongsTo(context: Context, vin: String): Boolean =
        vin.isNotBlank() && prefs(context).getString(KEY_VIN, null) == vin

    /**
     * An empty file counts as no photo.
     */
    fun hasPhoto(context: Context, vin: String): Boolean =
        belongsTo(context, vin) && photoFile(context).length() > 0L

    fun uploadTime(context: Context, vin: String): Long =
        if (belongsTo(context, vin)) prefs(context).getLong(KEY_UPLOAD, 0L) else 0L

    fun savedAt(context: Context, vin: String): Long =
        if (belongsTo(context, vin)) prefs(context).getLong(KEY_SAVED, 0L) else 0L

    /**
     * Any exception thrown while decoding turns into null.
     */
    fun load(context: Context, vin: String, maxSize: Int): Bitmap? = runCatching {
        if (!hasPhoto(context, vin)) return null
        val file = photoFile(context)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        // Sample doubles until longest/sample is at most maxSize. For example, 4000 px with
        // maxSize 1000 goes 1, 2, 4, and stops at 4. If bounds can't be read, longest is not
        // positive and sample stays 1.
        while (longest > 0 && longest / sample > maxSize) sample *= 2
        BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()

    fun save(context: Context, vin: String, bitmap: Bitmap, uploadTimeMs: Long): Boolean = runCatching {
        if (vin.isBlank()) return false
        val tmp = File(dir(context), TEMP).apply { if (exists()) delete() }
        FileOutputStream(tmp).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
            // Syncing forces the JPEG bytes to storage before the rename publishes them.
            out.fd.sync()
        }
        // If nothing was written, the temp file is dropped and the previous photo and metadata
        // stay as they were.
        if (tmp.length() <= 0L) {
            tmp.delete()
            return false
        }
        val target = photoFile(context)
        // If the rename onto an existing photo fails, the old photo is deleted and the rename is
        // tried once more. A second failure returns false and leaves the metadata untouched.
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) return false
        }
        // Metadata is written only after the file is in place; apply commits it asynchronously.
        prefs(context).edit()
            .putString(KEY_VIN, vin)
            .putLong(KEY_UPLOAD, uploadTimeMs)
            .putLong(KEY_SAVED, System.currentTimeMillis())
            .apply()
        target.length() > 0L
    }.getOrDefault(false)

    /** 删除照片、临时文件和元数据；每一步的失败都被忽略。 */
    fun delete(context: Context) {
        runCatching { photoFile(context).delete() }
        runCatching { File(dir(context), TEMP).delete() }
        runCatching {
            prefs(context).edit()
                .remove(KEY_VIN)
                .remove(KEY_UPLOAD)
                .remove(KEY_SAVED)
                .apply()
        }
    }

    /** 照片经 FileProvider 给出的地址，供 ContentResolver 读取。 */
    fun contentUri(context: Context, vin: String): Uri {
        // This throws IllegalArgumentException when the VIN isn't the stored owner; it doesn't
        // check that the file exists.
        require(belongsTo(context, vin)) { "No photo for this VIN" }
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile(context))
    }

    /** 同 delete。 */
    fun clear(context: Context) = delete(context)
}
