/*
 * Saves the vehicle location, its address, a map bitmap, the dark flag and the latest timestamps
 * to the location store.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.State

import com.garvibex.app.VehicleLocationStore

internal fun saveVehiclePlace(context: Context, lat: Double, lng: Double, address: String?, full: Boolean, fetched: Bitmap?, dark: Boolean, latestReportedAt: State<Long>, latestSeenAt: State<Long>) {
    // The fetched bitmap fills exactly one of two map slots, the second when full is true and the
    // first otherwise, with the other passed as null.
    VehicleLocationStore.save(
        context, lat, lng, latestReportedAt.value, address,
        if (full) null else fetched, if (full) fetched else null, dark, latestSeenAt.value,
    )
}
