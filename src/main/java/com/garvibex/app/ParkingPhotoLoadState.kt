/*
 * Models the parking photo load lifecycle: idle, loading, empty, failed with a message, or
 * succeeded with a bitmap.
 */
package com.garvibex.app

import android.graphics.Bitmap

sealed interface ParkingPhotoLoadState {
    data object Idle : ParkingPhotoLoadState
    data object Loading : ParkingPhotoLoadState
    data object Empty : ParkingPhotoLoadState
    data class Success(val bitmap: Bitmap) : ParkingPhotoLoadState
    data class Failed(val message: String) : ParkingPhotoLoadState
}
