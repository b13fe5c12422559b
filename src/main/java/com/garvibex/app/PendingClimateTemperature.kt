/*
 * Holds a requested target temperature, its request id and an optional earlier vehicle reading.
 */
package com.garvibex.app

data class PendingClimateTemperature(
    val requestId: Long,
    val target: Int,
    val baselineVehicleTemperature: Int?,
)
