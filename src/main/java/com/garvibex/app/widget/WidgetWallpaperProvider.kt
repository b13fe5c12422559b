/*
 * Opens widget wallpaper files read-only for other processes. openFile turns a URI path wall/<rev>
 * into filesDir/widget/wall_<rev>.jpg. query, insert, delete and update do nothing and return null
 * or zero.
 */
package com.garvibex.app.widget

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * 桌面小组件壁纸的只读出口: content://<applicationId>.widgetwall/wall/<rev> → filesDir/widget/wall_<rev>.jpg.
 * 桌面进程按 [WidgetWallpaper.uri] 读取.
 */
class WidgetWallpaperProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = WidgetWallpaper.MIME

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segs = uri.pathSegments
        val rev = segs.getOrNull(1)?.toIntOrNull()
        // Exactly two segments are accepted: the first must be wall and the second an Int. So
        // wall/3 opens wall_3.jpg, while wall/x, wall/3/4 or img/3 throw FileNotFoundException.
        if (segs.size != 2 || segs[0] != "wall" || rev == null) throw FileNotFoundException(uri.toString())
        // The file name is built from the parsed Int, not from the raw segment text.
        val f = File(File(context!!.filesDir, "widget"), "wall_$rev.jpg")
        if (!f.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
