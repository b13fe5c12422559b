package com.garvibex.app.ui

/**
 * Only iconRes, label and alert are required; the other fields have defaults.
 */
data class VehicleStatusRow(
    val iconRes: Int,
    val label: String,
    val alert: Boolean,
    val topic: String? = null,
    val accent: Boolean = false,
)
