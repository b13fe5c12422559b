/*
 * Turns a tap on a quick control button into a control request that may first need confirmation.
 * quickButtonAction builds a ControlActionHandler from its arguments and invokes it straight away,
 * so calling it performs the tap instead of returning a callback. The handler passes
 * ensureConfirmed the gate flag, the shared pendingConfirm state and the action's label, together
 * with a block that calls runControl with the cell id and the rest of the shared UI state.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.State
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen's Compose state objects themselves, so writes made by runControl or
 * ensureConfirmed reach the UI; action supplies only its label.
 */
private class ControlActionHandler(
    private val action: ControlAction,
    private val cellId: String,
    private val scope: CoroutineScope,
    private val confirmGate: Boolean,
    private val runtime: AppRuntime,
    private val status: State<CarStatus?>,
    private val controlling: androidx.compose.runtime.MutableState<String?>,
    private val actionMessage: androidx.compose.runtime.MutableState<String?>,
    private val lastRequestAt: Ref.LongRef,
    private val pendingCommand: androidx.compose.runtime.MutableState<String?>,
    private val showPinDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingConfirm: androidx.compose.runtime.MutableState<Pair<String?, (() -> Unit)?>>,
    private val refreshError: androidx.compose.runtime.MutableState<String?>,
    private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        ensureConfirmed(confirmGate, pendingConfirm, action.label) {
            // Runs only if ensureConfirmed calls this block; pendingConfirm is not forwarded
            // because only the confirmation step takes it.
            runControl(
                scope,
                runtime,
                status,
                controlling,
                actionMessage,
                lastRequestAt,
                pendingCommand,
                showPinDialog,
                refreshError,
                refreshing,
                cellId,
            )
        }
    }
}

/** 快捷控制按钮的点按：按 [confirmGate] 先确认，再下发 [id] 对应的控制。 */
internal fun quickButtonAction(
    action: ControlAction,
    id: String,
    scope: CoroutineScope,
    confirmGate: Boolean,
    runtime: AppRuntime,
    status: State<CarStatus?>,
    controlling: androidx.compose.runtime.MutableState<String?>,
    actionMessage: androidx.compose.runtime.MutableState<String?>,
    lastRequestAt: Ref.LongRef,
    pendingCommand: androidx.compose.runtime.MutableState<String?>,
    showPinDialog: androidx.compose.runtime.MutableState<Boolean>,
    pendingConfirm: androidx.compose.runtime.MutableState<Pair<String?, (() -> Unit)?>>,
    refreshError: androidx.compose.runtime.MutableState<String?>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
) = ControlActionHandler(
    action, id, scope, confirmGate, runtime, status, controlling, actionMessage, lastRequestAt,
    pendingCommand, showPinDialog, pendingConfirm, refreshError, refreshing,
)()
