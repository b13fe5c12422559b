/*
 * Packages the journal-recovery state (scope, runtime, file callback, busy flag, dialog, source
 * list, pending source and colors) as a Compose content function taking a Composer and change
 * flags.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.garvibex.app.journal.JournalSource

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class JournalRecoverSectionLambda7(
    private val scope: CoroutineScope,
    private val runtime: AppRuntime,
    private val callback: Function1<File?, Unit>,
    private val busy: MutableState<Boolean>,
    private val dialog: MutableState<String?>,
    private val sources: MutableState<List<JournalSource>>,
    private val pending: MutableState<JournalSource?>,
    private val colors: AppColors,
) : Function2<Composer, Int, Unit> {
    /**
     * Passes every captured value unchanged, with the composer and changed bitmask last, so
     * journalRecoverContent reads the same state holders each time it runs.
     */
    override fun invoke(composer: Composer, changed: Int) = journalRecoverContent(scope, runtime, callback, busy, dialog, sources, pending, colors, composer, changed)
}
