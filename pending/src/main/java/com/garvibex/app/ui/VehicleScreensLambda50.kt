/*
 * Captures colors, a list of days, the selected days, a plan and its change callback, and fits the
 * shape of composable column content. Each invocation passes those values, together with the
 * column scope, composer and changed flags, to vehicleScreensLambda50.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.garvibex.app.ScheduledAcPlan

class VehicleScreensLambda50(
    private val colors: AppColors,
    private val days: List<Any?>,
    private val selectedDays: Set<Int>,
    private val onPlanChange: (ScheduledAcPlan) -> Unit,
    private val plan: ScheduledAcPlan,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        vehicleScreensLambda50(colors, days, selectedDays, onPlanChange, plan, scope, composer, changed)
    }
}
