/*
 * Clears the control flash once its command has stopped running and the car shows the result.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.State

internal fun clearReachedFlash(
    controlFlash: State<ControlFeedback.Flash?>,
    status: State<CarStatus?>,
) {
    val flash = controlFlash.value ?: return
    // A null from reached, such as when status is unknown, keeps the flash.
    if (flash.phase != ControlFeedback.Phase.RUNNING && ControlFeedback.reached(flash.command, status.value) == true) {
        ControlFeedback.clear()
    }
}
