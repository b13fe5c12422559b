/*
 * Fetches thumbnails in list order, keyed by url; a repeated url keeps the last result.
 */
package com.garvibex.app.ui

import android.graphics.Bitmap
import com.garvibex.app.geely.CarModelStore

internal suspend fun loadThumbnails(models: List<CarModelStore.Model>): Map<String, Bitmap?> =
    models.associate { m -> m.url to CarModelStore.thumbnail(m.url) }
