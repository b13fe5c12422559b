/*
 * Builds the journal safety part of the settings screen: an auto-backup switch, a one-tap backup
 * row, a recovery flow that scans for other journal sources and merges a chosen one, plus a
 * recovery banner and a storage warning line. Slow work runs in coroutines on the IO dispatcher.
 * The results come back as text in a message dialog. One shared busy flag lets only one backup,
 * scan or merge run at a time. The private wrappers at the end turn helpers that write into a
 * state holder into plain functions that return that text.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.journal.JournalAutoBackup
import com.garvibex.app.journal.JournalData
import com.garvibex.app.journal.JournalRecoveryNote
import com.garvibex.app.journal.JournalSource
import com.garvibex.app.journal.JournalStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Keeps all dialog state locally: candidates being non-null opens the picker dialog, and message
 * being non-null opens the result dialog. Both row subtitles switch to a progress wording while
 * busy is true.
 */
@Composable
fun JournalSafetyRows(runtime: AppRuntime, onMessage: (String) -> Unit) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var autoOn by remember { mutableStateOf(JournalAutoBackup.isEnabled(context)) }
    var busy by remember { mutableStateOf(false) }
    var candidates by remember { mutableStateOf<List<JournalSource>?>(null) }
    var selected by remember { mutableStateOf<JournalSource?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // Runs once when the section enters composition, so the status is refreshed off the main
    // thread before the user acts.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { refreshJournalStatus(runtime) } }

    // Read on every recomposition, so the switch subtitle follows whatever the preference holds
    // now.
    val summary = JournalAutoBackup.summary(context)
    SwitchRow(
        "每天自动备份", summary, autoOn,
        {
            autoOn = it
            JournalAutoBackup.setEnabled(context, it)
            // Only turning the switch on starts a backup. Its result, which may be null, replaces
            // the message, and a null result shows no dialog. This path does not check or set
            // busy.
            if (it) scope.launch { message = enableAutoBackup(runtime) }
        },
    )
    Spacer(Modifier.height(2.dp))
    ClickRow(
        "立即备份到下载目录",
        if (busy) "处理中…" else "写一份完整零记到 下载/GarviBex，卸载重装也不丢",
        icon = Icons.Filled.FolderOpen,
        onClick = {
            if (!busy) {
                // Set before launching so a second tap during the write is ignored by the guard
                // above.
                busy = true
                scope.launch {
                    message = withContext(Dispatchers.IO) { backupToDownloads(runtime) }
                    busy = false
                }
            }
        },
    )
    Spacer(Modifier.height(2.dp))
    ClickRow(
        "找回历史数据",
        if (busy) "扫描中…" else "更新后数据不见了？扫描本机残留的零记并合并回来",
        icon = Icons.Filled.Search,
        onClick = {
            if (!busy) {
                busy = true
                scope.launch {
                    val found = withContext(Dispatchers.IO) {
                        // Newest first, so the most recently updated source is at the top of the
                        // picker.
                        JournalRecovery.discoverCandidates(runtime).sortedByDescending { it.updatedAt }
                    }
                    busy = false
                    // An empty scan shows a message instead of opening an empty picker.
                    if (found.isEmpty()) {
                        message = "本机没有多余的零记备份。"
                    } else {
                        candidates = found
                    }
                }
            }
        },
    )

    // Copied to a local val because the delegated var cannot be smart-cast to non-null.
    val list = candidates
    if (list != null) {
        AlertDialog(
            onDismissRequest = { if (!busy) candidates = null },
            confirmButton = {
                TextButton({
                    // Nothing happens until a row is picked. The label colour is grey until then
                    // to show this.
                    val source = selected
                    if (source != null && !busy) {
                        busy = true
                        scope.launch {
                            val result = withContext(Dispatchers.IO) { mergeJournalSource(runtime, source) }
                            busy = false
                            // Closes the picker, then shows the merge result both in this
                            // section's dialog and through the caller's callback.
                            candidates = null
                            message = result
                            onMessage(result)
                        }
                    }
                }) {
                    Text(
                        if (busy) "合并中…" else "合并到当前车辆",
                        color = if (selected == null) colors.textSecondary else colors.accent,
                    )
                }
            },
            dismissButton = { TextButton({ candidates = null }) { Text("取消", color = colors.textSecondary) } },
            title = { Text("找回历史数据", color = colors.textPrimary) },
            text = {
                Column(
                    Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        "下面这些是本机还能读出来的零记数据。选一份合并到当前车辆，只新增、不会删掉已经记下的内容。",
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    for (source in list) {
                        // Matched by id rather than by object. selected is not cleared when the
                        // picker closes, so reopening it keeps the highlight on a source with the
                        // same id.
                        val isSel = selected?.id == source.id
                        Column(
                            Modifier.fillMaxWidth()
                                .padding(vertical = 2.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isSel) colors.accent.copy(alpha = 0.12f) else colors.chipBg)
                                .clickable { selected = source }
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                        ) {
                            // For example, a source with 3 costs and 2 check-ins reads "label · 记账
                            // 3 笔 · 打卡 2 城".
                            Text(
                                "${source.label} · ${sourceCounts(source.data)}",
                                color = colors.textPrimary,
                                fontSize = 13.sp,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "${timeLabel(source.updatedAt)} · 车辆 ${source.carKey}",
                                color = colors.textSecondary,
                                fontSize = 11.sp,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                }
            },
            containerColor = colors.panelBg,
        )
    }

    // Same smart-cast copy as for the candidate list.
    val msg = message
    if (msg != null) {
        AlertDialog(
            onDismissRequest = { message = null },
            confirmButton = { TextButton({ message = null }) { Text("好", color = colors.accent) } },
            dismissButton = null,
            title = { Text("零记数据", color = colors.textPrimary) },
            text = { Text(msg, color = colors.textSecondary, fontSize = 12.sp, lineHeight = 18.sp) },
            containerColor = colors.panelBg,
        )
    }
}

/** Banner about journal data that was linked to the current car or can still be recovered on this device. */
@Composable
fun JournalRecoveryBanner(note: JournalRecoveryNote, onDismiss: () -> Unit) {
    val colors = LocalAppColors.current
    // auto chooses between reporting data that was already linked and pointing the user to the
    // manual recovery row.
    val title = if (note.auto) "已接续历史零记数据" else "本机有可找回的零记数据"
    val body = if (note.auto) {
        buildString {
            // Zero counts are left out. With costs 3, checkins 0 and kmDays 5 the line reads
            // "已接到当前车辆：记账 3 笔 · 里程 5 天". If all counts are zero, a generic sentence is used
            // instead.
            val parts = buildList {
                if (note.costs > 0) add("记账 ${note.costs} 笔")
                if (note.checkins > 0) add("打卡 ${note.checkins} 城")
                if (note.kmDays > 0) add("里程 ${note.kmDays} 天")
            }
            append(if (parts.isEmpty()) "已把本机原有数据接到当前车辆。" else "已接到当前车辆：${parts.joinToString(" · ")}")
            // Appended in both auto cases, whether or not any counts were listed.
            append("\n原来的数据仍然保留在本机，没有删除。可在 设置 → 零记 里再核对一次。")
        }
    } else {
        "当前车辆还没有记录，但本机存在多份历史数据（${note.fromKey}）。\n到 设置 → 零记 → 找回历史数据，选一份合并回来即可。"
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.chipBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(title, color = colors.textPrimary, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Text(body, color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp)
        Spacer(Modifier.height(2.dp))
        Text(
            "知道了",
            color = colors.accent,
            fontSize = 12.sp,
            modifier = Modifier.align(Alignment.End).clickable { onDismiss() }.padding(horizontal = 4.dp, vertical = 4.dp),
        )
    }
}

/** Inline hint when storage degraded (backup/snapshot/failed). */
fun journalStorageWarning(source: JournalStore.Source?): String? = when (source) {
    // Any other source, including null, gives no warning.
    JournalStore.Source.BACKUP -> "上次写入似乎没完成，已自动改用上一版备份。建议去「导出数据」存一份。"
    JournalStore.Source.SNAPSHOT -> "主数据文件读不出来，已自动改用最近一份日快照。"
    JournalStore.Source.FAILED -> "零记数据文件已损坏，为避免覆盖已暂停写入。可用「找回历史数据」恢复。"
    else -> null
}

@Composable
fun JournalStorageWarningRow(runtime: AppRuntime) {
    val colors = LocalAppColors.current
    val status = runtime.journal.status.value
    // A degraded-source warning takes precedence. The last write error is shown only when the
    // source yields no warning.
    val warn = journalStorageWarning(status?.source)
        ?: status?.lastWriteError?.let { "零记保存失败：$it" }
    // Without a warning the row draws nothing and takes no space.
    if (warn == null) return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(warn, color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp)
    }
}

/**
 * The goal adds a part with no number. For example, 2 costs and a goal give "记账 2 笔 · 用车目标", and a
 * source with nothing gives "无内容".
 */
internal fun sourceCounts(data: JournalData): String {
    val parts = buildList {
        if (data.costs.isNotEmpty()) add("记账 ${data.costs.size} 笔")
        if (data.checkins.isNotEmpty()) add("打卡 ${data.checkins.size} 城")
        if (data.dailyKm.isNotEmpty()) add("里程 ${data.dailyKm.size} 天")
        if (data.goal != null) add("用车目标")
    }
    return if (parts.isEmpty()) "无内容" else parts.joinToString(" · ")
}

private fun timeLabel(ms: Long): String {
    // Zero or negative timestamps are treated as unknown. Otherwise the time is shown in the
    // device's zone, with no leading zeros on month and day and a 24-hour clock.
    if (ms <= 0L) return "时间未知"
    return Instant.ofEpochMilli(ms)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.CHINA))
}

// 上面几行按「返回提示文字」来调用；合并、备份的实际动作在各自文件里，结果写进一个临时状态再取出。
private object JournalRecovery {
    /**
     * Returns the store's list unsorted. Sorting is left to the caller.
     */
    fun discoverCandidates(runtime: AppRuntime): List<JournalSource> = runtime.journal.sources()
}

/**
 * Hands a fresh state holder to the helper and returns whatever the holder holds once the helper
 * returns, which may be null.
 */
private suspend fun enableAutoBackup(runtime: AppRuntime): String? =
    mutableStateOf<String?>(null).also { backupJournalForDialog(runtime, it) }.value

/**
 * A null result becomes an empty string, so callers always get a String.
 */
private suspend fun backupToDownloads(runtime: AppRuntime): String =
    mutableStateOf<String?>(null).also { backupJournalAndUnlock(runtime, mutableStateOf(true), it) }.value.orEmpty()

private suspend fun mergeJournalSource(runtime: AppRuntime, source: JournalSource): String =
    mutableStateOf<String?>(null).also { mergeJournalSource(runtime, source, mutableStateOf(true), mutableStateOf(null), {}, it) }.value.orEmpty()
