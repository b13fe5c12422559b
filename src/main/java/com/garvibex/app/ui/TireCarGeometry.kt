/*
 * A singleton holds one Compose float state, so composables that read it recompose when it
 * changes.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** 概览轮胎名片中小车前部位置所占的比例，作为可观察状态共享。 */
internal object TireCarGeometry {
    /**
     * Holds 0.29 until code assigns a new fraction.
     */
    var frontFraction by mutableFloatStateOf(0.29f)
}
