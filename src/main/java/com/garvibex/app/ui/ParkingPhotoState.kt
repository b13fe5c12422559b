package com.garvibex.app.ui

import android.graphics.Bitmap
import com.garvibex.app.OfficialPhotoStatus
import com.garvibex.app.ParkingPhotoSource

/** Parking-snapshot state and callbacks for the photo slot, grouped into ONE object. */
internal class ParkingPhotoState(
    val source: ParkingPhotoSource,
    val hasPhoto: Boolean,
    val savedAt: Long,
    val thumb: Bitmap?,
    val officialStatus: OfficialPhotoStatus,
    val capture: () -> Unit,
    val remove: () -> Unit,
    val refresh: () -> Unit,
    val refreshOfficial: () -> Unit,
    /** Switches which snapshot source the slot displays. */
    val useSource: (ParkingPhotoSource) -> Unit,
)
