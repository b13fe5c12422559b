/*
 * Downloads the update while writing each progress fraction into updateProgress, then passes the
 * file to the installer. An accepted install clears the pending update; a refused install or a
 * failed download writes a user-facing message into updateDownloadError instead.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import com.garvibex.app.AppUpdateInfo

private suspend fun downloadAndInstall(
    runtime: AppRuntime,
    info: AppUpdateInfo,
    updateProgress: MutableState<Float?>,
    updateDownloading: MutableState<Boolean>,
    pendingUpdate: MutableState<AppUpdateInfo?>,
    updateDownloadError: MutableState<String?>,
) {
    val result =
        runtime.downloadUpdate(info) { progress ->
            setUpdateProgress(updateProgress, progress.fraction)
        }
    // The downloading flag drops before the result is inspected, so it is cleared on success and
    // failure alike.
    setUpdateDownloading(updateDownloading, false)
    result.onSuccess { file ->
        if (runtime.installUpdate(file)) {
            setPendingUpdate(pendingUpdate, null)
        } else {
            setUpdateDownloadError(
                updateDownloadError,
                "安装包已下载，但需要先在系统里允许「安装未知应用」，授权后回来再点一次",
            )
        }
    }.onFailure { error ->
        setUpdateDownloadError(updateDownloadError, "下载失败：${UserMessage.of(error, "网络异常")}")
    }
}
