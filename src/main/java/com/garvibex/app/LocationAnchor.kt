package com.garvibex.app

/** 定位锚点：记录自 [since] 起车停在坐标(lat, lon)附近。 */
data class LocationAnchor(
    val latitude: Double,
    val longitude: Double,
    /** 首次记录到该停泊点的时间戳（ms） */
    val since: Long,
)
