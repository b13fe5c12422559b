package com.garvibex.app.ui

import android.graphics.Bitmap

/**
 * Access-ordered map that keeps at most two bitmaps, evicting the least recently used.
 */
internal class AppRuntimeCustomBackdropCache :
    LinkedHashMap<CustomBackdropKind, Bitmap>(4, 0.75f, true) {
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<CustomBackdropKind, Bitmap>,
    ): Boolean = size > 2
}
