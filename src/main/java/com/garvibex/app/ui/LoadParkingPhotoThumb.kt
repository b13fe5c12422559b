/*
 * Loads a parking photo thumbnail from one of two stores, chosen by the current photo source
 * value.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.State

import com.garvibex.app.OfficialParkingPhotoStore
import com.garvibex.app.ParkingPhotoSource
import com.garvibex.app.ParkingPhotoStore

private fun loadParkingPhotoThumb(context: Context, vin: String, thumbSize: Int, source: State<ParkingPhotoSource>): Bitmap? =
    if (source.value == ParkingPhotoSource.OFFICIAL)
        /**
         * Only the official store is keyed by VIN, so the vin argument matters just for that
         * branch.
         */
        OfficialParkingPhotoStore.load(context, vin, thumbSize)
    else
        ParkingPhotoStore.load(context, thumbSize)
