/*
 * Hides the coach hint twenty seconds after this runs, if it is still shown.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun homeScreenCoachHider(
    coachVisible: MutableState<Boolean>,
) {
    if (!coachVisible.value) {
        return
    }
    delay(20_000)
    coachVisible.value = false
}
