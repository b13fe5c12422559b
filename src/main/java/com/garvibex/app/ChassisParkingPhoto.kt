package com.garvibex.app

/** 车端驻车照片：下载地址与上传时间（ms）。 */
data class ChassisParkingPhoto(val secureUrl: String, val uploadTimeMs: Long)
