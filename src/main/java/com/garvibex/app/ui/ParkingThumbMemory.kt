package com.garvibex.app.ui

import android.graphics.Bitmap

/** Process-lifetime memory cache of decoded parking thumbnails, keyed by the
 *  requested box size. Putting null removes the entry for that size. */
internal object ParkingThumbMemory {
    /**
     * There is no size limit. Entries stay until put with null or clear().
     */
    private val entries = HashMap<Int, Bitmap>()

    fun get(size: Int): Bitmap? = entries[size]

    fun put(size: Int, bitmap: Bitmap?) {
        if (bitmap == null) entries.remove(size) else entries[size] = bitmap
    }

    fun clear() = entries.clear()
}
