/*
 * Keeps slider temperatures within 16–32 and submits only whole-degree changes. For example, 22.6
 * normalizes to 23.
 */
package com.garvibex.app

import kotlin.math.roundToInt

object ClimateTemperatureSlider {
    fun clamp(value: Float): Float = value.coerceIn(16f, 32f)

    fun normalize(value: Float): Int = value.roundToInt().coerceIn(16, 32)

    fun shouldSubmit(value: Float, current: Int, enabled: Boolean): Boolean {
        return enabled && normalize(value) != current
    }

    /**
     * 15, the number of whole values strictly between 16 and 32.
     */
    fun discreteStepCount(): Int = 32 - 16 - 1
}
