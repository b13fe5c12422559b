package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap

import com.garvibex.app.VehicleLocationStore

/**
 * Private to this file, so same-named private functions elsewhere don't clash.
 */
private fun loadCachedVehicleMap(context: Context, full: Boolean, dark: Boolean): Bitmap? =
    VehicleLocationStore.loadMap(context, full, dark)
