/*
 * Loads the vehicle's OTA info and publishes it to Compose state. A thrown failure is stored as
 * null, and the loading flag is cleared in either case.
 */
package com.garvibex.app.ui

import com.garvibex.app.VehicleOtaInfo

internal class OtaInfoLoader(
    private val runtime: AppRuntime,
    private val otaInfo: androidx.compose.runtime.MutableState<VehicleOtaInfo?>,
    private val otaLoading: androidx.compose.runtime.MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend operator fun invoke() = runCatching { runtime.loadOtaInfo() }.getOrNull().let {
        otaInfo.value = it
        otaLoading.value = false
    }
}
