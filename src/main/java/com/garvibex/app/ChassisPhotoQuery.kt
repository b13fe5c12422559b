package com.garvibex.app

/** 查询车端驻车照片的结果。 */
sealed class ChassisPhotoQuery {
    data class Found(val photo: ChassisParkingPhoto) : ChassisPhotoQuery()
    data object Empty : ChassisPhotoQuery()
    data class Unsupported(val message: String) : ChassisPhotoQuery()
    data class Failed(val message: String) : ChassisPhotoQuery()
}
