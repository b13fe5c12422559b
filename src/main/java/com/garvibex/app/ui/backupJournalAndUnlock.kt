/*
 * Runs the journal backup on the IO dispatcher, then clears the busy flag and reports the outcome
 * through the dialog state.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun backupJournalAndUnlock(
    runtime: AppRuntime,
    busy: MutableState<Boolean>,
    dialog: MutableState<String?>,
) {
    val error = withContext(Dispatchers.IO) {
        runtime.journal.backupToDownloadsNow().exceptionOrNull()
    }
    // Reset on success and on a returned failure alike.
    busy.value = false
    dialog.value =
        if (error == null) "已写入 下载/GarviBex。这个目录不属于图个吉利，卸载 App 不会删掉它。"
        else "备份失败：${UserMessage.of(error, "无法写入下载目录")}"
}
