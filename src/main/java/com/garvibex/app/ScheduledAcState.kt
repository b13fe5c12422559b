/*
 * Pairs a flag for whether a schedule exists with a plan.
 */
package com.garvibex.app

data class ScheduledAcState(
    val hasSchedule: Boolean,
    val plan: ScheduledAcPlan
)
