/*
 * Holds a kilometre figure for one date under a string key.
 */
package com.garvibex.app.journal

import java.time.LocalDate

data class DailyKm(
    val key: String,
    val date: LocalDate,
    val km: Double,
)
