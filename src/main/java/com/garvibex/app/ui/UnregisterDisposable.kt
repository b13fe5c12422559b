/*
 * Runs the supplied unregister callback when its Compose effect is disposed.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.DisposableEffectResult

class UnregisterDisposable(
    private val unregister: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() = unregister()
}
