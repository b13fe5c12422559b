/*
 * Immutable set of charge settings with a default for every field: a limit, a scheduled window
 * with days, and a preheat start with days.
 */
package com.garvibex.app

/**
 * As a data class, changes are made through copy(), and equality compares every field.
 */
data class ChargeCenterDraft(
    val healthy: Boolean = false,
    val limitSoc: Int = 100,
    val scheduledEnabled: Boolean = false,
    val scheduledStart: String = "23:00",
    val scheduledEnd: String = "07:00",
    val scheduledDays: Set<Int> = ChargeSchedule.ALL_DAYS,
    val continueUntilLimit: Boolean = true,
    val preheatEnabled: Boolean = false,
    val preheatStart: String = "07:30",
    val preheatDays: Set<Int> = ChargeSchedule.ALL_DAYS,
)
