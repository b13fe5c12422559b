/*
 * Fills the vehicle list, falling back to an empty list on any failure, then loads the journal
 * when it is on, ignoring its errors.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvibex.app.Vehicle

suspend fun loadVehicles(
    runtime: AppRuntime,
    vehicles: MutableState<List<Vehicle>>,
    journalOn: State<Boolean>,
) {
    vehicles.value = runCatching { runtime.vehicles() }.getOrDefault(emptyList())
    if (journalOn.value) runCatching { runtime.journal.ensureLoaded() }
}
