package com.garvibex.app

/**
 * Where the parking photo comes from.
 *
 * - [PHONE]: the photo the user took on this phone.
 * - [OFFICIAL]: the image uploaded by the vehicle's surround-view cameras after parking.
 */
enum class ParkingPhotoSource {
    PHONE,
    OFFICIAL;

    companion object {
        /**
         * Exact, case-sensitive match on the enum name. Null or any unknown id falls back to
         * PHONE.
         */
        fun fromId(id: String?): ParkingPhotoSource =
            if (id == OFFICIAL.name) OFFICIAL else PHONE
    }
}
