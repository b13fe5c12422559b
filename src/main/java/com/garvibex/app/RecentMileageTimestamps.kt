/*
 * Carries a begin time and an end time as two Long values.
 */
package com.garvibex.app

data class RecentMileageTimestamps(
    val beginTimeMs: Long,
    val endTimeMs: Long
)
