/*
 * Lookup states for the vehicle place: four payload-free cases plus Ready, which carries an
 * optional map and address, coordinates, and a cachedAt that is non-null for previous records.
 */
package com.garvibex.app.ui

import android.graphics.Bitmap

sealed interface VehiclePlaceUi {
    data object NoKey : VehiclePlaceUi
    data object NoLocation : VehiclePlaceUi
    data object Loading : VehiclePlaceUi
    data object Failed : VehiclePlaceUi
    data class Ready(
        val map: Bitmap?,
        val address: String?,
        val latitude: Double,
        val longitude: Double,
        val cachedAt: Long? = null,
    ) : VehiclePlaceUi
}
