/*
 * Loads the scheduled AC plan while its view is shown, first resetting the loading, failure and
 * result states.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import com.garvibex.app.ScheduledAcPlan

internal suspend fun loadScheduledAcPlan(
    showScheduledAc: MutableState<Boolean>,
    acPlanLoading: MutableState<Boolean>,
    acPlanLoadFailed: MutableState<Boolean>,
    acPlanResult: MutableState<String?>,
    runtime: AppRuntime,
    acPlan: MutableState<ScheduledAcPlan?>
) {
    if (!showScheduledAc.value) return
    acPlanLoading.value = true
    acPlanLoadFailed.value = false
    acPlanResult.value = null
    val state = runCatching { runtime.loadScheduledAc() }.getOrNull()
    if (state != null) {
        // The plan takes hasSchedule from the loaded state; on failure the old plan stays and the
        // failure flag is set instead.
        acPlan.value = state.plan.copy(hasSchedule = state.hasSchedule)
    } else {
        acPlanLoadFailed.value = true
    }
    acPlanLoading.value = false
}
