/*
 * Starts the home screen's first status refresh, passing true as refresh's final argument, which
 * the event and network collectors omit.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal fun homeScreenInitialRefresh(
    lastRequestAt: Ref.LongRef,
    runtime: AppRuntime,
    scope: CoroutineScope,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    refresh(lastRequestAt, runtime, scope, refreshError, refreshing, true)
}
