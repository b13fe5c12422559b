/*
 * Chooses between the vehicle's reported temperature and a locally pending target.
 */
package com.garvibex.app

object ClimateTemperatureSync {
    fun resolve(
        vehicleTarget: AcTemperatureTarget,
        pending: PendingClimateTemperature?,
        requestState: ClimateControlRequestState
    ): ClimateTemperaturePresentation {
        if (pending == null) return ClimateTemperaturePresentation(vehicleTarget.value, false, false)
        // Once the pending request is terminal, the vehicle value is shown and clearPending tells
        // the caller to drop the pending entry.
        return if (requestState.isTerminalFor(pending.requestId)) {
            ClimateTemperaturePresentation(vehicleTarget.value, false, true)
        } else {
            ClimateTemperaturePresentation(pending.target, true, false)
        }
    }
}
