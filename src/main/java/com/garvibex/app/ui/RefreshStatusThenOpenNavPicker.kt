/*
 * Refreshes vehicle status, then clears the preparing flag and shows the navigation picker.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

suspend fun refreshStatusThenOpenNavPicker(
    runtime: AppRuntime,
    navPreparing: MutableState<Boolean>,
    navPicker: MutableState<Boolean>,
) {
    // A failed refresh is swallowed, so the picker still opens.
    runCatching { runtime.refreshStatus() }
    navPreparing.value = false
    navPicker.value = true
}
