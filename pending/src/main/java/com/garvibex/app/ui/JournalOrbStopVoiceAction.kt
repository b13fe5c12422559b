/*
 * Wraps journalOrbStopVoiceAction and its nine arguments as a no-argument function value. Callers
 * can hold it and run it later with the same state holders.
 */
package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Captures the journal orb's voice state and runs the orb's voice action when invoked.
class JournalOrbStopVoiceAction(
    val recorder: VoiceRecorder,
    val scope: CoroutineScope,
    val voicePhase: MutableIntState,
    val level: MutableFloatState,
    val flash: MutableState<String>,
    val runtime: AppRuntime,
    val context: Context,
    val prefill: MutableState<String>,
    val showInput: MutableState<Boolean>,
) : () -> Any? {
    /**
     * Passes the stored values in constructor order and returns whatever journalOrbStopVoiceAction
     * returns.
     */
    override operator fun invoke(): Any? {
        return journalOrbStopVoiceAction(recorder, scope, voicePhase, level, flash, runtime, context, prefill, showInput)
    }
}
