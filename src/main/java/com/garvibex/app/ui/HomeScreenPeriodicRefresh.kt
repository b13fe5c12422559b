/*
 * Refreshes the status every 60 seconds, but only when it is called while driving and on the main
 * page.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun homeScreenPeriodicRefresh(
    drivingNow: Boolean,
    onMainPage: Boolean,
    lastRequestAt: Ref.LongRef,
    runtime: AppRuntime,
    scope: CoroutineScope,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    if (!drivingNow || !onMainPage) {
        return
    }
    // Refresh once a minute while driving and on the main page.
    delay(60_000)
    // Both flags are fixed parameters, so this loop ends only when the calling coroutine is
    // cancelled.
    while (drivingNow && onMainPage) {
        refresh(lastRequestAt, runtime, scope, refreshError, refreshing)
        delay(60_000)
    }
}
