/*
 * Switches the active vehicle and brings the screen's state in line with it. Once selectVehicle
 * returns, it stores the new VIN, the display name and the control layout from the runtime, loads
 * the cached status and clears any old refresh error. It then bumps placeEpoch and starts a
 * refresh with the flag true.
 */
package com.garvibex.app.ui

import com.garvibex.app.Vehicle
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class VehicleSelector(
    private val runtime: AppRuntime,
    private val vehicle: Vehicle,
    private val vinKey: androidx.compose.runtime.MutableState<String>,
    private val carName: androidx.compose.runtime.MutableState<String>,
    private val controlLayout: androidx.compose.runtime.MutableState<List<String>>,
    private val refreshError: androidx.compose.runtime.MutableState<String?>,
    private val placeEpoch: androidx.compose.runtime.MutableState<Int>,
    private val lastRequestAt: Ref.LongRef,
    private val scope: CoroutineScope,
    private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend operator fun invoke() = runtime.selectVehicle(vehicle).let {
        vinKey.value = vehicle.vin
        carName.value = runtime.displayName()
        controlLayout.value = runtime.controlLayout()
        runtime.loadCachedStatus()
        refreshError.value = null
        // The value is incremented rather than assigned, so every selection yields a new value,
        // even when the same vehicle is chosen again.
        placeEpoch.value++
        refresh(
            lastRequestAt,
            runtime,
            scope,
            refreshError,
            refreshing,
            true,
        )
    }
}
