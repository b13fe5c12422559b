/*
 * Watches the home scroll position and calls the callback only when the scrolled-past-car-model
 * result flips, using a two-pixel margin below carModelBottomY.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

// Reports whether the home screen has been scrolled past the bottom of the car model.
internal class CarModelGoneWatcher(
    private val carModelBottomY: MutableState<Float>,
    private val homeScrollState: ScrollState,
    private val onCarModelGoneChange: (Boolean) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stops without collecting if the bottom is zero or negative; this read sits outside
        // snapshotFlow, so later changes to it don't restart watching.
        if (carModelBottomY.value <= 0f) return
        snapshotFlow {
            // With bottom 500f, scroll 497 yields false and 498 yields true.
            homeScrollState.value >= carModelBottomY.value - 2f
        }.distinctUntilChanged().collect(CarModelGoneCollector(onCarModelGoneChange))
    }
}
