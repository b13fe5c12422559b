/*
 * Looks up a formatted street address for coordinates, turning any failure into null.
 */
package com.garvibex.app.ui

import com.garvibex.app.AmapWebApi

internal fun fetchVehicleAddress(key: String, lat: Double, lng: Double): String? =
    runCatching { AmapWebApi.reverseGeocode(key, lat, lng)?.formatted }.getOrNull()
