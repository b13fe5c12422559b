/*
 * Merges a journal source on the IO dispatcher, then clears the busy flag and the pending source
 * list before showing the outcome. Success text goes to both the dialog and onMessage; failure
 * text goes only to the dialog.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import com.garvibex.app.journal.JournalSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程合并所选数据来源，结束后清掉忙碌状态和待选来源，并把结果显示出来。 */
internal suspend fun mergeJournalSource(
    runtime: AppRuntime,
    source: JournalSource,
    busy: MutableState<Boolean>,
    sources: MutableState<List<JournalSource>?>,
    onMessage: (String) -> Unit,
    dialog: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        // runCatching turns an exception from adoptSource into a failed Result, so a failed merge
        // still reaches the state resets below.
        runCatching { runtime.journal.adoptSource(source) }
    }
    busy.value = false
    sources.value = null
    result.onSuccess { adopted ->
        val text = if (adopted) {
            "已合并：${sourceCounts(source.data)}"
        } else {
            "这份数据本机都已经有了，没有需要新增的内容"
        }
        // A false adopted value means nothing new was added.
        dialog.value = text
        onMessage(text)
    }
    result.onFailure { error ->
        dialog.value = "合并失败：${UserMessage.of(error, "这个备份文件读不出来")}"
    }
}
