/*
 * Feeds ForegroundSignal.networkEvents into a HomeScreenNetworkCollector, which reads the current
 * status and error on every event.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal suspend fun homeScreenNetworkWatcher(
    status: State<CarStatus?>,
    refreshError: MutableState<String?>,
    lastRequestAt: Ref.LongRef,
    runtime: AppRuntime,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
) {
    // Suspends for as long as the flow keeps emitting, so the retry check runs again for each
    // network event.
    ForegroundSignal.networkEvents.collect(
        HomeScreenNetworkCollector(
            status,
            refreshError,
            lastRequestAt,
            runtime,
            scope,
            refreshing,
        ),
    )
}
