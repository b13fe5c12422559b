/*
 * Captures the update-check states, runtime and scope so that a no-argument callback can start an
 * update check. Each invoke passes them in order to startUpdateCheck.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import com.garvibex.app.AppUpdateInfo

import kotlinx.coroutines.CoroutineScope

internal class ProfileScreenLambda31(
    val scope: CoroutineScope,
    val checkingUpdate: MutableState<Boolean>,
    val checkFailed: MutableState<Boolean>,
    val runtime: AppRuntime,
    val pendingUpdate: MutableState<AppUpdateInfo?>,
    val updateDownloadError: MutableState<String?>,
    val updateProgress: MutableState<Float?>,
) : () -> Unit {
    override fun invoke() {
        startUpdateCheck(scope, checkingUpdate, checkFailed, runtime, pendingUpdate, updateDownloadError, updateProgress)
    }
}
