/*
 * Fetches vehicle OTA info while the OTA view is shown, raising the loading flag for the call.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import com.garvibex.app.VehicleOtaInfo

private suspend fun loadVehicleOta(
    showOta: MutableState<Boolean>,
    otaLoading: MutableState<Boolean>,
    otaResult: MutableState<String?>,
    runtime: AppRuntime,
    otaInfo: MutableState<VehicleOtaInfo?>
) {
    if (!showOta.value) return
    otaLoading.value = true
    otaResult.value = null
    // An exception becomes null, so a failed load clears otaInfo.
    otaInfo.value = runCatching { runtime.loadOtaInfo() }.getOrNull()
    otaLoading.value = false
}
