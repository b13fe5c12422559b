/*
 * Carries whether a preheat schedule exists, plus its optional start time and days as text.
 */
package com.garvibex.app

data class ScheduledPreheatState(
    val hasSchedule: Boolean,
    val startTime: String?,
    val days: String?,
)
