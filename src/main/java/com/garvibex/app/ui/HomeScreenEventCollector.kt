/*
 * Runs a status refresh and then an energy refresh for each foreground event, using the caller's
 * request timestamp, error and refreshing state.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenEventCollector(
    private val lastRequestAt: Ref.LongRef,
    private val runtime: AppRuntime,
    private val scope: CoroutineScope,
    private val refreshError: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
) : FlowCollector<Unit> {
    /**
     * The Unit value carries no data, so every emission triggers the same work.
     */
    override suspend fun emit(value: Unit) {
        refresh(lastRequestAt, runtime, scope, refreshError, refreshing)
        refreshEnergy(scope, runtime)
    }
}
