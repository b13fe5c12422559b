/*
 * Checks the entered PIN, reports the outcome, always hides the PIN dialog, and redraws the widget
 * only after a successful save.
 */
package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvibex.app.widget.VehicleWidget

internal suspend fun verifyPinAndNotify(
    runtime: AppRuntime,
    pin: MutableState<String>,
    message: MutableState<String>,
    showPin: MutableState<Boolean>,
    context: Context,
) {
    // An exception counts as a failed check instead of propagating.
    val verified = runCatching { runtime.verifyAndSavePin(pin.value) }.getOrDefault(false)
    message.value = if (verified) "控车密码已保存" else "密码校验失败"
    showPin.value = false
    if (verified) runCatching { VehicleWidget.render(context) }
}
