package com.garvibex.app.ui

/**
 * Only iconRes and label are required; a row is not an alert unless it says so.
 */
data class VehicleStatusRow(
    val iconRes: Int,
    val label: String,
    val alert: Boolean = false,
    val topic: String? = null,
    val accent: Boolean = false,
)
