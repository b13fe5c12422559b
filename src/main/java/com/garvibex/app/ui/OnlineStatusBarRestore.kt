/*
 * When the effect is disposed, puts the light-status-bar setting back to the value captured
 * earlier.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class OnlineStatusBarRestore(
    private val wasLight: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // If either wasLight or controller is null, the status bar is left unchanged.
        wasLight?.let { controller?.isAppearanceLightStatusBars = it }
    }
}
