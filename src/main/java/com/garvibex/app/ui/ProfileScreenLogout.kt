/*
 * Waits for the runtime logout to finish, then runs onLogout.
 */
package com.garvibex.app.ui

internal suspend fun logoutThen(
    runtime: AppRuntime,
    onLogout: () -> Unit,
) {
    runtime.logout()
    onLogout()
}
