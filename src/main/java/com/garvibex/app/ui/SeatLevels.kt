package com.garvibex.app.ui

/** Per-seat levels; null where absent. */
data class SeatLevels(
    val driver: Int? = null,
    val passenger: Int? = null,
    val leftRear: Int? = null,
    val rightRear: Int? = null,
)
