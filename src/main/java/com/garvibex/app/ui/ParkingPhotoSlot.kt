package com.garvibex.app.ui

/** Presence and timestamp of the parking photo as ONE snapshot. */
internal data class ParkingPhotoSlot(val hasPhoto: Boolean, val savedAt: Long)
