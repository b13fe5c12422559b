/*
 * Carries one trip's times, distance, speed, fuel and endpoints; only the two addresses can be
 * changed after creation.
 */
package com.garvibex.app.geely

/** Одна поездка. */
data class Trip(
    val tripId: String = "",
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val distanceKm: Double = 0.0,
    val avgSpeedKmh: Double = 0.0,
    val fuelPer100: Double? = null,
    val startLat: Double? = null,
    val startLon: Double? = null,
    val endLat: Double? = null,
    val endLon: Double? = null,
    var startAddress: String? = null,
    var endAddress: String? = null,
) {
    /**
     * Whole minutes, truncated and never below 1: a 150,000 ms trip gives 2, and a 30,000 ms trip
     * gives 1.
     */
    val durationMin: Int get() = ((endTime - startTime) / 60_000L).toInt().coerceAtLeast(1)
}
