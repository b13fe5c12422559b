/*
 * Checks the entered control PIN and, once it passes, closes the PIN dialog and runs exactly one
 * pending vehicle action. Every pending slot is read into a local first. A fixed priority chain
 * then picks the first non-null slot: power drains, AC panel, AC switch, AC temperature, fridge,
 * charge gun, health fix, OTA, and finally the generic command. The chosen slot, except the
 * generic command, is cleared before its runner gets the shared UI state, and slots lower in the
 * chain stay set.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvibex.app.FridgeControlCommand
import com.garvibex.app.VehicleOtaInfo
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/** 校验控车密码，通过后按优先级执行一个待执行的操作 */
suspend fun confirmPinAndRunPending(
    runtime: AppRuntime,
    pin: MutableState<String>,
    showPinDialog: MutableState<Boolean>,
    pendingAcTemp: MutableState<Int?>,
    pendingFridgeCommand: MutableState<FridgeControlCommand?>,
    pendingChargeGun: MutableState<String?>,
    pendingHealthFix: MutableState<String?>,
    pendingOtaAction: MutableState<Pair<String, String>?>,
    pendingAcCommand: MutableState<String?>,
    pendingAcOnTemp: MutableState<Int?>,
    pendingAcPanelCommand: MutableState<String?>,
    pendingPowerDrains: MutableState<List<String>?>,
    scope: CoroutineScope,
    acTargetTemp: Int,
    controlling: MutableState<String?>,
    chargeGunAction: MutableState<String?>,
    actionMessage: MutableState<String?>,
    lastRequestAt: Ref.LongRef,
    pendingCommand: MutableState<String?>,
    powerDrainBusy: MutableState<Boolean>,
    powerDrainProgress: MutableState<Pair<Int, Int>?>,
    acSwitchIntent: MutableState<Boolean?>,
    acIntentAt: MutableState<Long>,
    acSwitchInFlight: MutableState<Boolean>,
    acOnNow: Boolean,
    status: State<CarStatus?>,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    otaBusy: MutableState<String?>,
    otaResult: MutableState<String?>,
    otaInfo: MutableState<VehicleOtaInfo?>,
) {
    // Any exception from verifying or saving the PIN is treated like a wrong PIN, so it never
    // reaches the caller and ends in the failure message instead.
    val ok = try {
        runtime.verifyAndSavePin(pin.value)
    } catch (e: Exception) {
        false
    }
    if (ok) {
        showPinDialog.value = false
        // All slots are snapshotted before any is cleared, so clearing one cannot change which
        // branch is taken below, and only one action runs per call.
        val tempValue = pendingAcTemp.value
        val fridgeCmd = pendingFridgeCommand.value
        val chargeVal = pendingChargeGun.value
        val healthFix = pendingHealthFix.value
        val ota = pendingOtaAction.value
        val acCmd = pendingAcCommand.value
        val acOnTempValue = pendingAcOnTemp.value
        val acPanelCmd = pendingAcPanelCommand.value
        val psDrains = pendingPowerDrains.value
        // Power-drain sequences win over every other pending action, and the whole list is handed
        // over unchanged as the sequence.
        if (psDrains != null) {
            pendingPowerDrains.value = null
            runShutDownDrains(
                scope = scope, powerDrainBusy = powerDrainBusy,
                runtime = runtime, powerDrainProgress = powerDrainProgress,
                actionMessage = actionMessage, lastRequestAt = lastRequestAt,
                pendingPowerDrains = pendingPowerDrains, showPinDialog = showPinDialog,
                refreshError = refreshError, refreshing = refreshing,
                sequence = psDrains,
            )
        } else if (acPanelCmd != null) {
            pendingAcPanelCommand.value = null
            runAcPanelCommand(
                scope = scope, runtime = runtime, controlling = controlling,
                actionMessage = actionMessage, pendingAcPanelCommand = pendingAcPanelCommand,
                showPinDialog = showPinDialog, lastRequestAt = lastRequestAt,
                refreshError = refreshError, refreshing = refreshing,
                command = acPanelCmd,
            )
        } else if (acCmd != null) {
            // Only the exact string "acOn" counts as a switch-on request; any other value is
            // passed on as a switch-off.
            val isOnRequest = acCmd == "acOn"
            pendingAcCommand.value = null
            // The switch-on temperature belongs to this request, so it is cleared here too, while
            // its snapshot, possibly null, is forwarded as acTempInt.
            pendingAcOnTemp.value = null
            runAcCommand(
                acTargetTemp = acTargetTemp,
                scope = scope, acSwitchIntent = acSwitchIntent, acIntentAt = acIntentAt,
                acSwitchInFlight = acSwitchInFlight, runtime = runtime, controlling = controlling,
                actionMessage = actionMessage, pendingAcCommand = pendingAcCommand,
                pendingAcOnTemp = pendingAcOnTemp, showPinDialog = showPinDialog,
                lastRequestAt = lastRequestAt, refreshError = refreshError,
                refreshing = refreshing, acOnRequest = isOnRequest,
                acTempInt = acOnTempValue,
            )
        } else if (tempValue != null) {
            pendingAcTemp.value = null
            runAcTemperature(
                scope = scope, acOnNow = acOnNow, runtime = runtime, controlling = controlling,
                actionMessage = actionMessage, status = status, lastRequestAt = lastRequestAt,
                pendingAcTemp = pendingAcTemp, showPinDialog = showPinDialog,
                refreshError = refreshError, refreshing = refreshing, tempInt = tempValue,
            )
        } else if (fridgeCmd != null) {
            pendingFridgeCommand.value = null
            runFridgeCommand(
                scope = scope, runtime = runtime, controlling = controlling,
                actionMessage = actionMessage, lastRequestAt = lastRequestAt,
                pendingFridgeCommand = pendingFridgeCommand, showPinDialog = showPinDialog,
                refreshError = refreshError, refreshing = refreshing, command = fridgeCmd,
            )
        } else if (chargeVal != null) {
            pendingChargeGun.value = null
            runChargeGun(
                scope = scope, runtime = runtime, controlling = controlling,
                chargeGunAction = chargeGunAction, actionMessage = actionMessage,
                lastRequestAt = lastRequestAt, pendingChargeGun = pendingChargeGun,
                showPinDialog = showPinDialog, refreshError = refreshError,
                refreshing = refreshing, state = chargeVal,
            )
        } else if (healthFix != null) {
            pendingHealthFix.value = null
            runHealthFix(
                scope = scope, runtime = runtime, controlling = controlling,
                actionMessage = actionMessage, lastRequestAt = lastRequestAt,
                pendingHealthFix = pendingHealthFix, showPinDialog = showPinDialog,
                refreshError = refreshError, refreshing = refreshing, value = healthFix,
            )
        } else if (ota != null) {
            // The pair is split with its first value as the OTA target and its second as the
            // install type.
            val (target, installType) = ota
            pendingOtaAction.value = null
            runOtaAction(
                scope = scope, runtime = runtime, otaBusy = otaBusy,
                otaResult = otaResult, otaInfo = otaInfo,
                pendingOtaAction = pendingOtaAction, showPinDialog = showPinDialog,
                target = target, installType = installType,
            )
        } else {
            // This fallback runs only when no specific slot is set. Unlike the branches above,
            // pendingCommand is not cleared here but passed to runControl together with the
            // command. If it is null as well, a correct PIN only closes the dialog.
            val command = pendingCommand.value
            if (command != null) {
                runControl(
                    scope = scope, runtime = runtime, status = status,
                    controlling = controlling, actionMessage = actionMessage,
                    lastRequestAt = lastRequestAt, pendingCommand = pendingCommand,
                    showPinDialog = showPinDialog, refreshError = refreshError,
                    refreshing = refreshing, command = command,
                )
            }
        }
    } else {
        // No slot is cleared and showPinDialog is left unchanged, so the same pending action can
        // still run once a correct PIN is entered.
        actionMessage.value = "控车密码校验失败"
    }
}
