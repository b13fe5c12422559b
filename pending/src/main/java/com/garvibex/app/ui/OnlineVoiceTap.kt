/*
 * Turns each press in the pointer area into push-to-talk recording. A press starts the recorder,
 * and a release or cancellation calls stopAndSend with the shared state and credentials. The
 * shared MutableStates decide what each gesture does: while recognition is running, presses are
 * ignored, and without mic permission a press asks for it instead of recording.
 */
package com.garvibex.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope

/** 按下开始录音，松手/离开识别区结束并上传识别。 */
internal suspend fun PointerInputScope.onlineVoiceTap(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recognizing: MutableState<Boolean>,
    micGranted: MutableState<Boolean>,
    error: MutableState<String?>,
    recorder: VoiceRecorder,
    recording: MutableState<Boolean>,
    scope: CoroutineScope,
    level: MutableFloatState,
    apiKey: String,
    secretKey: String,
    onResultLatest: State<(String) -> Unit>,
) {
    awaitEachGesture {
        // requireUnconsumed=false：按下事件即使已被消费也开始处理。
        awaitFirstDown(requireUnconsumed = false).consume()
        // While recognition is running, the press is consumed and has no other effect, and the
        // loop waits for the next gesture.
        if (recognizing.value) return@awaitEachGesture
        if (!micGranted.value) {
            // This press never records, so once micGranted becomes true the user must press again.
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return@awaitEachGesture
        }
        // Clears the previous error before the new attempt, so a stale message does not stay
        // shown.
        error.value = null
        startRecording(recorder, error, recording)
        // 等待抬起或取消；之后若仍在录音则一律结束并识别。
        waitForUpOrCancellation()
        // Stops and sends only if recording is still true after the gesture ends; otherwise
        // nothing is sent.
        if (recording.value) {
            stopAndSend(recorder, scope, recording, level, error, recognizing, apiKey, secretKey, onResultLatest)
        }
    }
}
