/*
 * Feeds ForegroundSignal.events into a HomeScreenEventCollector, so each foreground event
 * refreshes status and energy.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal suspend fun homeScreenEventsWatcher(
    lastRequestAt: Ref.LongRef,
    runtime: AppRuntime,
    scope: CoroutineScope,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    // collect suspends until the flow completes or the calling coroutine is cancelled.
    ForegroundSignal.events.collect(
        HomeScreenEventCollector(lastRequestAt, runtime, scope, refreshError, refreshing),
    )
}
