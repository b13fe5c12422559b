package com.garvibex.app.ui

import android.graphics.Bitmap

import com.garvibex.app.AmapWebApi

private suspend fun fetchStaticMap(
    key: String,
    lat: Double,
    lng: Double,
    full: Boolean,
    dark: Boolean,
): Bitmap? {
    val px = if (full) 350 else 200
    // Any exception from the map request becomes null, so callers get no map instead of a crash.
    return runCatching {
        AmapWebApi.staticMap(
            key,
            lat,
            lng,
            px.toDouble(),
            dark,
        )
    }.getOrNull()
}
