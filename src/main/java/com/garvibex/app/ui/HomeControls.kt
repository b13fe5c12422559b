/*
 * Home-screen action helpers that change states owned by the caller. Most control helpers go
 * through launchControl. It marks the action key, runs the suspend block, writes its message, then
 * calls onDone, which by default forces a refresh. On a NeedPinException, each wrapper saves its
 * own pending value and the PIN dialog opens. refresh spaces out status requests with
 * lastRequestAt, while refreshEnergy, loadChargeCenter and runOtaAction launch their own
 * coroutines.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvibex.app.ChargeCenterDraft
import com.garvibex.app.ChargeSchedule
import com.garvibex.app.FridgeControlCommand
import com.garvibex.app.VehicleOtaInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// 首页的控车、刷新与读取动作：状态都由 HomeScreen 持有，这里只改它们。

/** 非强制刷新的最短间隔。 */
private const val REFRESH_GAP_MS = 15_000L

/** 刷新车况：非强制时 15 秒内不重复请求；失败文案放进 [refreshError]。 */
internal fun refresh(
    lastRequestAt: Ref.LongRef,
    runtime: AppRuntime,
    scope: CoroutineScope,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    force: Boolean = false,
) {
    val now = System.currentTimeMillis()
    // A call is rejected while a refresh runs. A non-forced call within 15 s of the last request
    // is also dropped; for example, last at 100,000 ms and now at 110,000 ms is dropped.
    if (refreshing.value || (!force && now - lastRequestAt.element < REFRESH_GAP_MS)) return
    // The timestamp is set before the request starts, so a failed request still holds the gap.
    lastRequestAt.element = now
    refreshing.value = true
    scope.launch {
        try {
            runtime.refreshStatus()
            refreshError.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            refreshError.value = UserMessage.of(e, "刷新失败，请稍后重试")
        } finally {
            // refreshing is reset in finally, so a failure or cancellation never leaves later
            // refreshes blocked.
            refreshing.value = false
        }
    }
}

/** 里程能耗、周能耗与油耗周期一起刷新；各自失败互不影响。 */
internal fun refreshEnergy(scope: CoroutineScope, runtime: AppRuntime, force: Boolean = false) {
    scope.launch {
        // The three calls run one after another, each in its own runCatching, so a failure skips
        // only that piece; the fuel cycle refresh takes no force flag.
        runCatching { runtime.refreshMileageEnergy(force) }
        runCatching { runtime.refreshWeeklyEnergy(force) }
        runCatching { runtime.refreshFuelCycle() }
    }
}

/** 读取充电中心：车端的预约充电与电池预热计划填进草稿，读不到时置 [chargeLoadFailed]。 */
internal fun loadChargeCenter(
    scope: CoroutineScope,
    chargeLoading: MutableState<Boolean>,
    runtime: AppRuntime,
    chargeLoadFailed: MutableState<Boolean>,
    chargeDraft: MutableState<ChargeCenterDraft?>,
) {
    chargeLoading.value = true
    chargeLoadFailed.value = false
    scope.launch {
        // The two loads run one after the other in the same coroutine, and either may return null.
        val plan = runtime.loadChargePlan()
        val preheat = runtime.loadBatteryPreheatSchedule()
        // Each field keeps the previous draft's value, or the default draft's, when the vehicle
        // gave nothing for it, so a partial read overwrites only what it returned.
        val base = chargeDraft.value ?: ChargeCenterDraft()
        chargeDraft.value = base.copy(
            healthy = runtime.statusFlow.value?.healthyChargeEnabled ?: base.healthy,
            limitSoc = plan?.percent ?: base.limitSoc,
            scheduledEnabled = plan?.isEnable ?: base.scheduledEnabled,
            scheduledStart = ChargeSchedule.timeOfDay(plan?.beginTime) ?: base.scheduledStart,
            scheduledEnd = ChargeSchedule.timeOfDay(plan?.endTime) ?: base.scheduledEnd,
            continueUntilLimit = plan?.recharge ?: base.continueUntilLimit,
            preheatEnabled = preheat?.hasSchedule ?: base.preheatEnabled,
            preheatStart = ChargeSchedule.timeOfDay(preheat?.startTime) ?: base.preheatStart,
        )
        // Failure is flagged only when both reads return null; one successful read counts as
        // loaded.
        chargeLoadFailed.value = plan == null && preheat == null
        chargeLoading.value = false
    }
}

/** 开了控车二次确认时先把动作挂到 [pendingConfirm] 等用户确认，否则直接执行。 */
internal fun ensureConfirmed(
    confirmGate: Boolean,
    pendingConfirm: MutableState<Pair<String?, (() -> Unit)?>>,
    label: String,
    run: () -> Unit,
) {
    // With the gate on, nothing runs here; the label and the action are stored for the caller's
    // confirmation step.
    if (confirmGate) pendingConfirm.value = label to run else run()
}

/**
 * 一次控车：[key] 标在 [controlling] 上直到结束；缺控车密码时交给 [onNeedPin] 记下待办并弹密码框；
 * 成功后结果写进 [actionMessage] 并强制刷新车况。
 */
private fun launchControl(
    scope: CoroutineScope,
    runtime: AppRuntime,
    controlling: MutableState<String?>?,
    key: String,
    actionMessage: MutableState<String?>,
    showPinDialog: MutableState<Boolean>,
    lastRequestAt: Ref.LongRef,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    onNeedPin: () -> Unit,
    onFailed: () -> Unit = {},
    onDone: () -> Unit = { refresh(lastRequestAt, runtime, scope, refreshError, refreshing, true) },
    block: suspend () -> String,
) {
    // controlling can be null, as runShutDownDrains passes it; then no key is marked or cleared.
    controlling?.value = key
    scope.launch {
        try {
            actionMessage.value = block()
            onDone()
        } catch (e: NeedPinException) {
            onNeedPin()
            showPinDialog.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onFailed()
            actionMessage.value = UserMessage.of(e)
        } finally {
            // The key is cleared only if it still matches, so a newer action started in the
            // meantime keeps its own marker.
            if (controlling?.value == key) controlling.value = null
        }
    }
}

/** 快捷控制：按车况把按钮 id 解析成开/关指令下发。 */
internal fun runControl(
    scope: CoroutineScope,
    runtime: AppRuntime,
    status: State<CarStatus?>,
    controlling: MutableState<String?>,
    actionMessage: MutableState<String?>,
    lastRequestAt: Ref.LongRef,
    pendingCommand: MutableState<String?>,
    showPinDialog: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    command: String,
) {
    // The button id is resolved against the current status; for "engine", engineIntentOn becomes
    // true only when the resolved command is engineStart.
    val resolved = ControlActions.resolveCommand(command, status.value)
    if (command == "engine") ControlActions.engineIntentOn = resolved == "engineStart"
    // Any pending command is cleared before the run; onNeedPin sets it back to this command.
    pendingCommand.value = null
    // ControlFeedback is told "running" first, then "done" with the message on success and
    // "failed" on error, and it is cleared when a PIN is needed.
    ControlFeedback.running(resolved)
    launchControl(
        scope, runtime, controlling, command, actionMessage, showPinDialog, lastRequestAt, refreshError, refreshing,
        onNeedPin = { ControlFeedback.clear(); pendingCommand.value = command },
        onFailed = { ControlFeedback.failed(resolved) },
    ) { runtime.control(resolved).also { ControlFeedback.done(resolved, it) } }
}

/** 空调页的一条指令；成功后接着执行 [then]（空调页用它串起循环、出风、风量与温度）。 */
internal fun runAcPanelCommand(
    scope: CoroutineScope,
    runtime: AppRuntime,
    controlling: MutableState<String?>,
    actionMessage: MutableState<String?>,
    pendingAcPanelCommand: MutableState<String?>,
    showPinDialog: MutableState<Boolean>,
    lastRequestAt: Ref.LongRef,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    command: String,
    then: (() -> Unit)? = null,
) = launchControl(
    scope, runtime, controlling, command, actionMessage, showPinDialog, lastRequestAt, refreshError, refreshing,
    onNeedPin = { pendingAcPanelCommand.value = command },
    onDone = {
        if (then != null) then() else scope.launch(block = AcCommandRefresh(lastRequestAt, runtime, scope, refreshError, refreshing))
    },
) { runtime.control(command) }

/** 空调开关：开启时带上设定温度；开关意图先行显示，失败时撤回。 */
internal fun runAcCommand(
    acTargetTemp: Int,
    scope: CoroutineScope,
    acSwitchIntent: MutableState<Boolean?>,
    acIntentAt: MutableState<Long>,
    acSwitchInFlight: MutableState<Boolean>,
    runtime: AppRuntime,
    controlling: MutableState<String?>,
    actionMessage: MutableState<String?>,
    pendingAcCommand: MutableState<String?>,
    pendingAcOnTemp: MutableState<Int?>,
    showPinDialog: MutableState<Boolean>,
    lastRequestAt: Ref.LongRef,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    acOnRequest: Boolean,
    acTempInt: Int?,
) {
    // The switch intent is shown right away with its time. On a PIN request or a failure it is
    // reset to null, and acSwitchInFlight is cleared in the block's finally as soon as the call
    // returns or throws.
    val command = if (acOnRequest) "acOn" else "acOff"
    acSwitchIntent.value = acOnRequest
    acIntentAt.value = System.currentTimeMillis()
    acSwitchInFlight.value = true
    launchControl(
        scope, runtime, controlling, command, actionMessage, showPinDialog, lastRequestAt, refreshError, refreshing,
        onNeedPin = { acSwitchIntent.value = null; pendingAcCommand.value = command; pendingAcOnTemp.value = acTempInt },
        onFailed = { acSwitchIntent.value = null },
        onDone = { scope.launch(block = AcCommandRefresh(lastRequestAt, runtime, scope, refreshError, refreshing)) },
    ) {
        try {
            // acOn sends acTempInt if given, else acTargetTemp; acOff sends no preset temperature.
            // For example, a null acTempInt with acTargetTemp 24 sends 24.
            runtime.control(command, presetAcTemperature = if (acOnRequest) acTempInt ?: acTargetTemp else null)
        } finally {
            acSwitchInFlight.value = false
        }
    }
}

/** 调设定温度：空调开着才下发，关着时只留作下次开启的温度。 */
internal fun runAcTemperature(
    scope: CoroutineScope,
    acOnNow: Boolean,
    runtime: AppRuntime,
    controlling: MutableState<String?>,
    actionMessage: MutableState<String?>,
    status: State<CarStatus?>,
    lastRequestAt: Ref.LongRef,
    pendingAcTemp: MutableState<Int?>,
    showPinDialog: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    tempInt: Int,
) {
    // With the AC off this returns at once; nothing is sent or stored here.
    if (!acOnNow) return
    launchControl(
        scope, runtime, controlling, "acTemp", actionMessage, showPinDialog, lastRequestAt, refreshError, refreshing,
        onNeedPin = { pendingAcTemp.value = tempInt },
        onDone = { scope.launch(block = AcCommandRefresh(lastRequestAt, runtime, scope, refreshError, refreshing)) },
    ) { runtime.control("temp:$tempInt") }
}

/** 车载冰箱开关与模式。 */
internal fun runFridgeCommand(
    scope: CoroutineScope,
    runtime: AppRuntime,
    controlling: MutableState<String?>,
    actionMessage: MutableState<String?>,
    lastRequestAt: Ref.LongRef,
    pendingFridgeCommand: MutableState<FridgeControlCommand?>,
    showPinDialog: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    command: FridgeControlCommand,
) = launchControl(
    scope, runtime, controlling, "fridge", actionMessage, showPinDialog, lastRequestAt, refreshError, refreshing,
    onNeedPin = { pendingFridgeCommand.value = command },
) { runtime.controlFridge(command) }

/** 充电枪：[state] 为 "unlock" / "start" / "stop"，进行中标在 [chargeGunAction] 上。 */
internal fun runChargeGun(
    scope: CoroutineScope,
    runtime: AppRuntime,
    controlling: MutableState<String?>,
    chargeGunAction: MutableState<String?>,
    actionMessage: MutableState<String?>,
    lastRequestAt: Ref.LongRef,
    pendingChargeGun: MutableState<String?>,
    showPinDialog: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    state: String,
) = launchControl(
    scope, runtime, chargeGunAction, state, actionMessage, showPinDialog, lastRequestAt, refreshError, refreshing,
    onNeedPin = { pendingChargeGun.value = state },
    onDone = { scope.launch(block = ChargeGunRefresh(lastRequestAt, runtime, scope, refreshError, refreshing)) },
) {
    // Any state other than "unlock" or "start" stops charging.
    when (state) {
        "unlock" -> runtime.unlockCharger()
        "start" -> runtime.startCharging()
        else -> runtime.stopCharging()
    }
}

/** 车辆健康里「一键处理」的指令。 */
internal fun runHealthFix(
    scope: CoroutineScope,
    runtime: AppRuntime,
    controlling: MutableState<String?>,
    actionMessage: MutableState<String?>,
    lastRequestAt: Ref.LongRef,
    pendingHealthFix: MutableState<String?>,
    showPinDialog: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    value: String,
) = launchControl(
    scope, runtime, controlling, value, actionMessage, showPinDialog, lastRequestAt, refreshError, refreshing,
    onNeedPin = { pendingHealthFix.value = value },
) { runtime.control(value) }

/** 车机升级：[installType] 为 "download" 时下载升级包，否则立即升级 [target] 任务。 */
internal fun runOtaAction(
    scope: CoroutineScope,
    runtime: AppRuntime,
    otaBusy: MutableState<String?>,
    otaResult: MutableState<String?>,
    otaInfo: MutableState<VehicleOtaInfo?>,
    pendingOtaAction: MutableState<Pair<String, String>?>,
    showPinDialog: MutableState<Boolean>,
    target: String,
    installType: String,
) {
    // otaBusy holds the install type until the coroutine ends.
    otaBusy.value = installType
    scope.launch {
        try {
            otaResult.value = if (installType == "download") runtime.downloadOta(target) else runtime.installOta(target)
            // OTA info is reloaded after the action; if that reload throws or returns null, the
            // old info stays.
            otaInfo.value = runCatching { runtime.loadOtaInfo() }.getOrNull() ?: otaInfo.value
        } catch (e: NeedPinException) {
            // A PIN request stores target and install type as a pair for retry; this path has no
            // follow-up refresh.
            pendingOtaAction.value = target to installType
            showPinDialog.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            otaResult.value = UserMessage.of(e)
        } finally {
            otaBusy.value = null
        }
    }
}

/** 依次关掉正在耗电的装置，进度写进 [powerDrainProgress]。 */
internal fun runShutDownDrains(
    scope: CoroutineScope,
    powerDrainBusy: MutableState<Boolean>,
    runtime: AppRuntime,
    powerDrainProgress: MutableState<Pair<Int, Int>?>,
    actionMessage: MutableState<String?>,
    lastRequestAt: Ref.LongRef,
    pendingPowerDrains: MutableState<List<String>?>,
    showPinDialog: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    sequence: List<String>,
) {
    // The busy flag is set before launch and cleared in the block's finally, together with the
    // progress pair. The runtime callback updates that pair as (done, total), for example (2, 5)
    // after two of five.
    powerDrainBusy.value = true
    // null is passed as controlling, so no button key is marked; "drains" is only the key
    // argument.
    launchControl(
        scope, runtime, null, "drains", actionMessage, showPinDialog, lastRequestAt, refreshError, refreshing,
        onNeedPin = { pendingPowerDrains.value = sequence },
    ) {
        try {
            runtime.shutDownPowerDrains(sequence) { done, total -> powerDrainProgress.value = done to total }
        } finally {
            powerDrainBusy.value = false
            powerDrainProgress.value = null
        }
    }
}
