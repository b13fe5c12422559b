/*
 * One week's per-100-km energy value with a start label and an optional end label.
 */
package com.garvibex.app

data class WeeklyEnergyPoint(
    val weekStart: String,
    val weekEnd: String?,
    val hundredKmEc: Double,
)
