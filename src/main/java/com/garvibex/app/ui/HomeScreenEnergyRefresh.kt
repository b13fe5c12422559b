/*
 * Forwards the home screen's energy refresh to refreshEnergy with the given scope and runtime.
 */
package com.garvibex.app.ui

import kotlinx.coroutines.CoroutineScope

internal fun homeScreenEnergyRefresh(
    scope: CoroutineScope,
    runtime: AppRuntime,
) {
    refreshEnergy(scope, runtime)
}
