/*
 * Scans for journal sources on the IO dispatcher, clears the busy flag, then publishes the sources
 * or explains through the dialog why there are none.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import com.garvibex.app.journal.JournalSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanJournalSources(
    runtime: AppRuntime,
    busy: MutableState<Boolean>,
    dialog: MutableState<String?>,
    sources: MutableState<List<JournalSource>>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { runtime.journal.sources() }
    }
    // runCatching captures a thrown scan error as a failed result, so this line also runs on
    // failure.
    busy.value = false
    result.onSuccess {
        // An empty list leaves sources untouched and points the user to the import option.
        if (it.isEmpty()) dialog.value = "本机没有找到可恢复的零记数据。\n\n如果之前做过导出，可以用上面的「导入数据」选那个文件。"
        else sources.value = it
    }.onFailure { dialog.value = "扫描失败：${UserMessage.of(it, "读不出本机数据")}" }
}
