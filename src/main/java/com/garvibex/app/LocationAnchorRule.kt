/*
 * Pure state transition for a parking anchor. Each location fix goes through next, and the caller
 * feeds the returned anchor back in as previous on the following call, so the since timestamp
 * measures how long the car has stayed in one place.
 */
package com.garvibex.app

/**
 * 定位锚点推进的纯逻辑（无 Android 依赖）。
 *
 * 每次调用 [next]：
 * - 坐标无效 → 保留原锚点；
 * - 无锚点 → 以现坐标起算；
 * - 距锚点不超过 [SAME_POSITION_KM] → 保留起算时间、把坐标更新到最新；
 * - 否则判"开走了" → 新锚点从现在起算。
 */
object LocationAnchorRule {
    /** 判"同一停泊点"的门限(km) */
    const val SAME_POSITION_KM = 0.05

    fun next(
        previous: LocationAnchor?,
        latitude: Double?,
        longitude: Double?,
        now: Long,
    ): LocationAnchor? {
        if (!VehicleLocationRules.isValid(latitude, longitude)) return previous
        val lat = latitude!!
        val lon = longitude!!
        if (previous == null) return LocationAnchor(lat, lon, now)
        val moved = VehicleLocationRules.distanceKm(previous.latitude, previous.longitude, lat, lon)
        // The distance is taken from the last stored coordinate, not the first one; e.g. 30 m
        // keeps since unchanged, while 80 m (over 0.05 km) restarts the anchor at now.
        return if (moved <= SAME_POSITION_KM) {
            previous.copy(latitude = lat, longitude = lon)  // 同一处：保留起算时间，坐标取最新
        } else {
            LocationAnchor(lat, lon, now)  // 真的开走了：从现坐标重新计时
        }
    }
}
