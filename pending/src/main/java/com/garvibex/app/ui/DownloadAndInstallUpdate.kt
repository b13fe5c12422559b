/*
 * Downloads an update through the runtime while writing each progress fraction into shared state,
 * then tries to open the installer. On success it closes and un-minimizes the update dialog;
 * otherwise a message lands in the error state.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import com.garvibex.app.AppUpdateInfo

internal suspend fun downloadAndInstallUpdate(
    runtime: AppRuntime, 
    info: AppUpdateInfo, 
    updateProgress: MutableState<Float>, 
    updateDownloading: MutableState<Boolean>, 
    showUpdateDialog: MutableState<Boolean>, 
    updateMinimized: MutableState<Boolean>, 
    updateDownloadError: MutableState<String>
) {
    val result = runtime.downloadUpdate(info) { setUpdateProgress(updateProgress, it.fraction) }
    // Cleared before the result is inspected, so downloading ends on either outcome.
    setUpdateDownloading(updateDownloading, false)
    result.onSuccess { apk ->
        val opened = runtime.installUpdate(apk)
        if (opened) {
            setShowUpdateDialog(showUpdateDialog, false)
            setUpdateMinimized(updateMinimized, false)
        } else {
            setUpdateDownloadError(updateDownloadError, "安装包已下载，但需要先在系统里允许「安装未知应用」，授权后回来再点一次")
        }
    }.onFailure { err -> setUpdateDownloadError(updateDownloadError, "下载失败：" + UserMessage.of(err, "网络异常")) }
}
