package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvibex.app.geely.ControlLog

/**
 * Loads the control log entries into [entries] and marks the log as seen.
 */
internal class ControlLogLoader(
    private val context: Context,
    private val entries: MutableState<List<ControlLog.Entry>>
) {
    /**
     * Called as a function; reading and marking seen happen in this fixed order on the caller's
     * dispatcher.
     */
    suspend operator fun invoke() {
        entries.value = ControlLog.read(context)
        // Reached only after the read returns, so a failed read leaves the log unseen.
        ControlLog.markSeen(context)
    }
}
