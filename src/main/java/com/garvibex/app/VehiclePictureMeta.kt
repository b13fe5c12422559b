package com.garvibex.app

/** 车型图片信息：分享绑定图地址。 */
data class VehiclePictureMeta(val shareBindUrl: String?)
