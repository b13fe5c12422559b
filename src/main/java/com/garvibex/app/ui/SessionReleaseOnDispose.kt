/*
 * Releases a VoiceSession when the Compose effect that owns it is disposed.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SessionReleaseOnDispose(private val session: VoiceSession) : DisposableEffectResult {
    override fun dispose() { session.release() }
}
