/*
 * Holds the begin and end times bounding the previous week.
 */
package com.garvibex.app

internal data class PreviousWeekTimestamps(
    val beginTime: Long,
    val endTime: Long,
)
