/*
 * Decides whether a remembered place state may seed a lookup for the current coordinates;
 * rememberVehiclePlace applies it once to its memory seed.
 */
@file:JvmName("VehiclePlaceMemoryKt")

package com.garvibex.app.ui

import com.garvibex.app.VehicleLocationRules

/**
 * 判断缓存的状态是否仍可直接使用：
 * - [VehiclePlaceUi.Loading] 不可用；
 * - NoKey / NoLocation / Failed 可用；
 * - Ready：不需要坐标时可用；需要坐标时，当前坐标须齐全，且与缓存坐标相距不超过 0.1 km。
 */
fun VehiclePlaceUi.fitsCoords(
    hasCoords: Boolean,
    latitude: Double?,
    longitude: Double?,
): Boolean =
    when (val cached = this) {
        VehiclePlaceUi.Loading -> false
        VehiclePlaceUi.NoKey, VehiclePlaceUi.NoLocation, VehiclePlaceUi.Failed -> true
        is VehiclePlaceUi.Ready ->
            if (!hasCoords) {
                true
            } else if (latitude == null || longitude == null) {
                false
            } else {
                // Example: a cached point 0.05 km from the current one fits and one 0.2 km away
                // does not, so a moved vehicle gets a fresh lookup.
                VehicleLocationRules.distanceKm(cached.latitude, cached.longitude, latitude, longitude) <= 0.1
            }
    }
