/*
 * Refreshes runtime status without opening navigation, bumps the retry and recenter counters,
 * clears the refreshing flag, and shows a toast on failure.
 */
package com.garvibex.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

/** 刷新最新状态(不开导航)。 */
internal suspend fun refreshFindCar(
    context: Context,
    runtime: AppRuntime,
    retry: MutableState<Int>,
    recenterTick: MutableState<Int>,
    refreshing: MutableState<Boolean>,
) {
    // Any exception from refreshStatus is caught here, so the state updates below run whether or
    // not it succeeded.
    val ok = runCatching { runtime.refreshStatus() }.isSuccess
    retry.value = retry.value + 1
    recenterTick.value = recenterTick.value + 1
    refreshing.value = false
    if (!ok) Toast.makeText(context, "刷新失败，请检查网络", Toast.LENGTH_SHORT).show()
}
