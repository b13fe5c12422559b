/*
 * Stores the custom widget wallpaper as a JPEG named after a WidgetStyle revision and exposes it
 * through a content URI that carries the same revision. save scales the image and writes a temp
 * file, then renames it to wall_<rev+1>.jpg and deletes the other wall_ files. Only after that
 * does it bump the revision and switch the mode to custom, so file() finds the new image as soon
 * as the revision moves. clear deletes all wall_ files, restores the default mode and bumps the
 * revision, which changes the URI again.
 */
package com.garvibex.app.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/**
 * 桌面小组件壁纸存取.
 *
 * 文件名带修订号(wall_N.jpg), 换图不复用旧 URI;
 * 每次成功换图后清理旧修订文件.
 */
object WidgetWallpaper {

    private const val DIR = "widget"
    private const val PREFIX = "wall_"
    /** 写入时的宽度上限, 超过则等比缩小. */
    private const val MAX_WIDTH = 1440
    const val MIME = "image/jpeg"
    private const val AUTHORITY_SUFFIX = ".widgetwall"

    /**
     * Creates the directory if it is missing on every call, so each path built from it has an
     * existing parent.
     */
    private fun dir(context: Context) =
        File(context.filesDir, DIR).apply { if (!exists()) mkdirs() }

    fun authority(context: Context) = "${context.packageName}$AUTHORITY_SUFFIX"

    /**
     * 当前修订号对应的壁纸文件(wall_$rev.jpg); 不存在或为空时返回 null.
     */
    fun file(context: Context): File? {
        val f = File(dir(context), "$PREFIX${WidgetStyle.revision(context)}.jpg")
        return f.takeIf { it.isFile && it.length() > 0 }
    }

    fun hasFile(context: Context): Boolean = file(context) != null

    /** 自定义壁纸开启且确有文件时才算可用. */
    fun exists(context: Context): Boolean =
        WidgetStyle.wallpaper(context) == WidgetStyle.WALLPAPER_CUSTOM && hasFile(context)

    /** 带修订号的 URI: 换图即新 URI. */
    fun uri(context: Context): Uri =
        Uri.parse("content://${authority(context)}/wall/${WidgetStyle.revision(context)}")

    /** 写入缩放后的图并递增修订号. 成功返回 true. */
    fun save(context: Context, bitmap: Bitmap): Boolean = runCatching {
        val scaled = if (bitmap.width > MAX_WIDTH) {
            val ratio = MAX_WIDTH.toFloat() / bitmap.width
            // Keeps the aspect ratio, so 3000x2000 becomes 1440x960; the height is held at 1 or
            // more for very flat images.
            Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, (bitmap.height * ratio).toInt().coerceAtLeast(1), true)
        } else bitmap
        val nextRev = WidgetStyle.revision(context) + 1
        val target = File(dir(context), "$PREFIX$nextRev.jpg")
        val tmp = File(dir(context), "$PREFIX$nextRev.tmp")
        if (!tmp.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 88, it) }) {
            tmp.delete()
            return@runCatching false
        }
        // If the rename fails, the revision and the older files stay as they were, so the previous
        // wallpaper remains current.
        if (!tmp.renameTo(target)) return@runCatching false
        // 删掉其它旧修订, 只留最新一张.
        dir(context).listFiles()?.forEach { f ->
            if (f.name.startsWith(PREFIX) && f.name != target.name) runCatching { f.delete() }
        }
        WidgetStyle.bumpRevision(context)
        WidgetStyle.setWallpaper(context, WidgetStyle.WALLPAPER_CUSTOM)
        true
    }.getOrDefault(false)

    /** 预览用的缩小图. 宽或高超过 [maxSize] 的两倍才降采样. */
    fun preview(context: Context, maxSize: Int = 360): Bitmap? {
        val f = file(context) ?: return null
        return runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, opts)
            var sample = 1
            // Doubles until both sides fit within twice maxSize: 2000x1500 with the default 360
            // gives 4 and decodes to 500x375.
            while (opts.outWidth / sample > maxSize * 2 || opts.outHeight / sample > maxSize * 2) sample *= 2
            BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        }.getOrNull()
    }

    /** 清除全部修订文件并恢复默认壁纸. */
    fun clear(context: Context) {
        runCatching { dir(context).listFiles()?.forEach { f -> if (f.name.startsWith(PREFIX)) f.delete() } }
        WidgetStyle.setWallpaper(context, WidgetStyle.WALLPAPER_DEFAULT)
        WidgetStyle.bumpRevision(context)
    }

}
