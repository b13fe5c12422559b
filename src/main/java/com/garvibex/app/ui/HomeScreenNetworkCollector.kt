/*
 * Retries the status and energy refreshes when a network event arrives, but only while the screen
 * has no status or the last refresh left an error.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenNetworkCollector(
    private val status: State<CarStatus?>,
    private val refreshError: MutableState<String?>,
    private val lastRequestAt: Ref.LongRef,
    private val runtime: AppRuntime,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Retry only if nothing has loaded yet or the last refresh failed.
        if (status.value == null || refreshError.value != null) {
            refresh(lastRequestAt, runtime, scope, refreshError, refreshing)
            refreshEnergy(scope, runtime)
        }
    }
}
