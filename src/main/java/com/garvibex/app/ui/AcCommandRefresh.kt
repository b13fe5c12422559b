/*
 * Waits three seconds, then calls refresh with the shared last-request timestamp, runtime, scope
 * and both state holders, with true as the final argument.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal class AcCommandRefresh(
    private val lastRequestAt: Ref.LongRef,
    private val runtime: AppRuntime,
    private val scope: CoroutineScope,
    private val refreshError: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // delay is cancellable, so cancelling the running coroutine during this wait means refresh
        // never runs.
        delay(3_000)
        refresh(lastRequestAt, runtime, scope, refreshError, refreshing, true)
    }
}
