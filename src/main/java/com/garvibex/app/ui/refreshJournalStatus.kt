/*
 * Refreshes journal status, silently dropping any exception it throws.
 */
package com.garvibex.app.ui

internal suspend fun refreshJournalStatus(runtime: AppRuntime) {
    runCatching { runtime.journal.refreshStatus() }
}
