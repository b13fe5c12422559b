/*
 * Calls AccessibilityQuiet.end() whenever the Compose effect returning this is disposed.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.DisposableEffectResult

class AccessibilityDisposable : DisposableEffectResult {
    override fun dispose() = AccessibilityQuiet.end()
}
