/*
 * When the effect is disposed, puts the light-status-bar setting back to the value captured
 * earlier; it works the same way as OnlineStatusBarRestore.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class SheetStatusBarRestore(
    private val wasLight: Boolean?,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // The setting changes only when both the saved value and the controller are non-null.
        wasLight?.let { controller?.isAppearanceLightStatusBars = it }
    }
}
