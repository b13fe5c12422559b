/*
 * Reads the cached vehicle map bitmap from the location store, chosen by the full and dark flags.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap

import com.garvibex.app.VehicleLocationStore

internal fun loadCachedVehicleMap(context: Context, full: Boolean, dark: Boolean): Bitmap? =
    VehicleLocationStore.loadMap(context, full, dark)
