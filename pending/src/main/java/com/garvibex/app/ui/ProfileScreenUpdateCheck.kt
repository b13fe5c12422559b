/*
 * Runs one update check, raising the checking flag while it runs and clearing any earlier failure
 * first.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import com.garvibex.app.AppUpdateInfo
import com.garvibex.app.UpdateCheckResult

private suspend fun runUpdateCheck(
    checkingUpdate: MutableState<Boolean>,
    checkFailed: MutableState<Boolean>,
    runtime: AppRuntime,
    pendingUpdate: MutableState<AppUpdateInfo?>,
    updateDownloadError: MutableState<String?>,
    updateProgress: MutableState<Float?>,
) {
    setCheckingUpdate(checkingUpdate, true)
    setCheckFailed(checkFailed, false)
    // A thrown error becomes null, which falls through to the else branch and marks the check as
    // failed.
    val result = runCatching { runtime.checkForUpdate() }.getOrNull()
    setCheckingUpdate(checkingUpdate, false)
    when (result) {
        is UpdateCheckResult.Newer -> {
            setPendingUpdate(pendingUpdate, result.info)
            setUpdateDownloadError(updateDownloadError, null)
            setUpdateProgress(updateProgress, null)
        }
        // Up to date leaves the pending update and the failure flag as they were.
        UpdateCheckResult.UpToDate -> Unit
        else -> setCheckFailed(checkFailed, true)
    }
}
