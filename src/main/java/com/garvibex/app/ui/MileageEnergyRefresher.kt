/*
 * Refreshes mileage and energy with the flag true, discarding both the result and any thrown
 * failure.
 */
package com.garvibex.app.ui

private class MileageEnergyRefresher(
    private val runtime: AppRuntime,
) : suspend () -> Unit {
    override suspend operator fun invoke() = runCatching { runtime.refreshMileageEnergy(true) }.let {}
}
