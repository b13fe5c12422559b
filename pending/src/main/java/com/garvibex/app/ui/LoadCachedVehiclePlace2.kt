package com.garvibex.app.ui

import android.content.Context

import com.garvibex.app.VehicleLocationStore

/**
 * Private to this file, so same-named private functions elsewhere don't clash.
 */
private fun loadCachedVehiclePlace(context: Context) = VehicleLocationStore.load(context)
