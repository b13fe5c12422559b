package com.garvibex.app.ui

import androidx.compose.runtime.State
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * The action supplies only its label here; runControl gets cellId to identify the control.
 */
private class ControlActionHandler(
    private val action: ControlAction,
    private val cellId: String,
    private val scope: CoroutineScope,
    private val confirmGate: Boolean,
    private val runtime: AppRuntime,
    private val status: State<CarStatus>,
    private val controlling: androidx.compose.runtime.MutableState<String>,
    private val actionMessage: androidx.compose.runtime.MutableState<String>,
    private val lastRequestAt: Ref.LongRef,
    private val pendingCommand: androidx.compose.runtime.MutableState<String>,
    private val showPinDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingConfirm: androidx.compose.runtime.MutableState<Pair<String?, (() -> Unit)?>>,
    private val refreshError: androidx.compose.runtime.MutableState<String>,
    private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // runControl is passed as a lambda, so ensureConfirmed decides whether and when it runs,
        // given confirmGate and the action label.
        ensureConfirmed(confirmGate, pendingConfirm, action.label) {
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
