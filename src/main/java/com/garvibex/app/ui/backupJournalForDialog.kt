/*
 * Runs an immediate journal backup on the IO dispatcher and puts a success or failure message in
 * the dialog; it touches no busy flag.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun backupJournalForDialog(runtime: AppRuntime, dialog: MutableState<String?>) {
    val error = withContext(Dispatchers.IO) {
        runtime.journal.backupToDownloadsNow().exceptionOrNull()
    }
    dialog.value =
        if (error == null) "已写入 下载/GarviBex，之后每天自动更新一份。"
        else "立即备份失败：${UserMessage.of(error, "无法写入下载目录")}"
}
