/*
 * Loads the displayed car bitmap into state, storing null if loading throws.
 */
package com.garvibex.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun loadCarBitmap(
    runtime: AppRuntime,
    carBitmap: MutableState<Bitmap?>,
) {
    carBitmap.value = runCatching { runtime.displayCarBitmap() }.getOrNull()
}
