package com.garvibex.app

/**
 * The default days string has seven comma-separated flags, all set to 1. hasSchedule tells whether
 * the car holds a schedule at all.
 */
data class ScheduledAcPlan(
    val enabled: Boolean = false,
    val startTime: String = "07:30",
    val days: String = "1,1,1,1,1,1,1",
    val temperatureC: Int = 32,
    val windLevel: Int = 7,
    val mode: ScheduledAcMode = ScheduledAcMode.HOT,
    val circle: AirCircle = AirCircle.INNER,
    val windshieldDefogging: Boolean = true,
    val hasSchedule: Boolean = false,
)
