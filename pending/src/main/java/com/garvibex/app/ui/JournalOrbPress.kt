/*
 * Classifies one press on the journal orb as a tap or a hold by whether it lifts within 320 ms. A
 * hold gives haptic feedback and starts voice recording, then stops it once the finger lifts. A
 * tap toggles the text input. All effects reach the UI through the passed-in Compose state
 * holders, which the voice helpers share.
 */
package com.garvibex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope

// A short tap toggles the text input; holding past the timeout records voice until release.
internal suspend fun AwaitPointerEventScope.journalOrbPress(
  haptics: HapticFeedback,
  context: Context,
  permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  recorder: VoiceRecorder,
  showInput: MutableState<Boolean>,
  voicePhase: MutableIntState,
  flash: MutableState<String>,
  level: MutableFloatState,
  scope: CoroutineScope,
  runtime: AppRuntime,
  prefill: MutableState<String>,
) {
  awaitFirstDown(requireUnconsumed = false)

  var upEvent: PointerInputChange? = null
  // Null means the timeout fired with the pointer still down. True means the press ended or was
  // cancelled within 320 ms, and upEvent tells which.
  val letGo = withTimeoutOrNull(320L) {
    upEvent = waitForUpOrCancellation()
    true
  }

  if (letGo == null) {
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    journalOrbStartVoice(
      context = context,
      permissionLauncher = permissionLauncher,
      recorder = recorder,
      showInput = showInput,
      voicePhase = voicePhase,
      flash = flash,
      level = level,
    )
    // The stop step runs whether the hold ends with a lift or a cancellation.
    waitForUpOrCancellation()
    journalOrbStopVoice(
      scope = scope,
      runtime = runtime,
      recorder = recorder,
      context = context,
      voicePhase = voicePhase,
      level = level,
      flash = flash,
      prefill = prefill,
      showInput = showInput,
    )
  } else if (upEvent != null) {
    // Opening clears prefill so the input starts empty, while closing leaves prefill alone. A
    // quick press that was cancelled falls through both branches and changes nothing.
    if (showInput.value) showInput.value = false
    else {
      prefill.value = ""
      showInput.value = true
    }
  }
}
