/*
 * Ties a VoiceRecorder to the lifetime of a Compose effect and stops it when the effect is
 * disposed.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.DisposableEffectResult

/** 销毁时停止录音器。 */
class RecorderStopOnDispose(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        recorder.stop()
    }
}
