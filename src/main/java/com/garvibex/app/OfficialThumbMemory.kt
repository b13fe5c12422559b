package com.garvibex.app

import android.graphics.Bitmap

/**
 * Simple in-memory thumbnail cache for official photos (by VIN + size).
 * Not persisted; cleared on app restart.
 */
object OfficialThumbMemory {
    private val cache = HashMap<String, Bitmap>()

    /**
     * Sizes are cached separately, so asking for a size that was never stored returns null.
     */
    fun get(vin: String, size: Int): Bitmap? {
        return cache[key(vin, size)]
    }

    fun put(vin: String, size: Int, bitmap: Bitmap?) {
        val k = key(vin, size)
        if (bitmap == null) cache.remove(k) else cache[k] = bitmap
    }

    fun clear() {
        cache.clear()
    }

    /**
     * Example: vin "ABC", size 128 gives "ABC@128".
     */
    private fun key(vin: String, size: Int): String = "$vin@$size"
}
