/*
 * Temperature to display, with flags for pending and clearing pending.
 */
package com.garvibex.app

data class ClimateTemperaturePresentation(
    val value: Int,
    val isPending: Boolean,
    val clearPending: Boolean
)
