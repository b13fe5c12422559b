/*
 * Reloads the charge-center data through loadChargeCenter, but only while the charging-center flag
 * is set; otherwise no state is touched.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import com.garvibex.app.ChargeCenterDraft

import kotlinx.coroutines.CoroutineScope

private fun refreshChargeCenterIfShown(
    showChargingCenter: MutableState<Boolean>,
    scope: CoroutineScope,
    chargeLoading: MutableState<Boolean>,
    runtime: AppRuntime,
    chargeLoadFailed: MutableState<Boolean>,
    chargeDraft: MutableState<ChargeCenterDraft?>
) {
    if (showChargingCenter.value) loadChargeCenter(scope, chargeLoading, runtime, chargeLoadFailed, chargeDraft)
}
