/*
 * Reads the last saved vehicle place from the location store.
 */
package com.garvibex.app.ui

import android.content.Context

import com.garvibex.app.VehicleLocationStore

internal fun loadCachedVehiclePlace(context: Context) = VehicleLocationStore.load(context)
