/*
 * Returns at once when no intent is set. Otherwise the milliseconds since acIntentAt and the
 * reported acOn, which is null when no status is loaded, go to AcSwitchIntent.keep to decide
 * between dropping the intent now and waiting.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvibex.app.AcSwitchIntent
import kotlinx.coroutines.delay

/** 空调开关意图守护：keep 判定不再保持时立即清除，否则 15s 后意图未变则清除 */
suspend fun watchAcSwitchIntent(
    acSwitchIntent: MutableState<Boolean?>,
    acIntentAt: MutableState<Long>,
    status: State<CarStatus?>,
) {
    val intent = acSwitchIntent.value ?: return
    val elapsed = System.currentTimeMillis() - acIntentAt.value
    val reported = status.value
    val remoteOn = reported?.acOn
    if (AcSwitchIntent.keep(remote = remoteOn, intent = intent, msSinceIntent = elapsed) == null) {
        acSwitchIntent.value = null
        return
    }
    delay(15_000)
    // The check is against the value captured before the wait, so an intent changed to the other
    // value or to null meanwhile is left alone.
    if (acSwitchIntent.value == intent) acSwitchIntent.value = null
}
