/*
 * Tries to end the expired session, discarding any thrown error, then calls onLogout regardless.
 */
package com.garvibex.app.ui

internal suspend fun endSessionAndLogout(
    runtime: AppRuntime, 
    onLogout: () -> Unit
) {
    runCatching { runtime.endExpiredSession() }
    onLogout()
}
