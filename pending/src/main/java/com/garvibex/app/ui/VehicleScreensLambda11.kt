/*
 * Holds a selection flag, the selected days, one day, a plan and its change callback, and passes
 * all five to vehicleScreensLambda11 when invoked with no arguments.
 */
package com.garvibex.app.ui

import com.garvibex.app.ScheduledAcPlan

class VehicleScreensLambda11(
    private val selected: Boolean,
    private val selectedDays: Set<Int>,
    private val day: Int,
    private val onPlanChange: (ScheduledAcPlan) -> Unit,
    private val plan: ScheduledAcPlan,
) : () -> Unit {
    override fun invoke() {
        vehicleScreensLambda11(selected, selectedDays, day, onPlanChange, plan)
    }
}
