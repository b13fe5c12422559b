package com.garvibex.app.ui

import android.graphics.Bitmap

internal class AppRuntimeSaveCustomBackdropSmall(
    private val bitmap: Bitmap,
) {
    /**
     * Forces a 64x64 square regardless of aspect ratio; returns null instead of throwing.
     */
    fun scale(): Bitmap? = runCatching {
        Bitmap.createScaledBitmap(
            bitmap,
            64,
            64,
            true,
        )
    }.getOrNull()
}
