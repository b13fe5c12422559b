/*
 * A disposal result whose dispose does nothing, for effects needing no cleanup.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class MainScreenDisposable : DisposableEffectResult {
  override fun dispose() {
  }
}
