/*
 * Reloads the scheduled AC plan without checking visibility or resetting states first; a failure
 * sets acPlanLoadFailed and keeps acPlan, and loading is cleared either way.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import com.garvibex.app.ScheduledAcPlan

internal suspend fun reloadScheduledAcPlan(
    runtime: AppRuntime,
    acPlan: MutableState<ScheduledAcPlan?>,
    acPlanLoadFailed: MutableState<Boolean>,
    acPlanLoading: MutableState<Boolean>
) {
    val state = runCatching { runtime.loadScheduledAc() }.getOrNull()
    if (state != null) {
        acPlan.value = state.plan.copy(hasSchedule = state.hasSchedule)
    } else {
        acPlanLoadFailed.value = true
    }
    acPlanLoading.value = false
}
