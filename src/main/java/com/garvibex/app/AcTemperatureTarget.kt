/*
 * Pairs an integer temperature value with a flag for whether it is confirmed.
 */
package com.garvibex.app

data class AcTemperatureTarget(
    val value: Int,
    val confirmed: Boolean,
)
