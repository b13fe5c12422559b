/*
 * Wraps the captured context, scope, busy flag, runtime and dialog state as a one-argument Boolean
 * function that forwards each call to onJournalSwitchToggled.
 */
package com.garvibex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class JournalRecoverSectionLambda22(
    private val context: Context,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val runtime: AppRuntime,
    private val dialog: MutableState<String?>,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) = onJournalSwitchToggled(context, scope, busy, runtime, dialog, it)
}
