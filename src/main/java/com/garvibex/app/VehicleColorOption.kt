/*
 * Pairs a color id and name with its ARGB swatch value.
 */
package com.garvibex.app

data class VehicleColorOption(
    val id: String,
    val name: String,
    val swatchArgb: Long
)
