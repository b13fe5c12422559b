/*
 * Lets the user back up journal data to a JSON document they pick, and merge a backup file back
 * in. Both system pickers hand back a content URI, and the file is read or written on the IO
 * dispatcher. Import runs in two steps: the chosen file is decoded into `pending`, and only the
 * confirm button in the summary dialog passes that payload to `importBackup`. A single `busy` flag
 * is shared by both launchers, both rows and the confirm button, so only one export or import runs
 * at a time. Outcomes go to the `result` dialog, to `onMessage`, or to both.
 */
package com.garvibex.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.journal.JournalBackup
import com.garvibex.app.journal.JournalData
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置页里的零记数据备份：导出一个 JSON 文件，或从一个备份文件把记录合并回来。
 *
 * 走系统的「保存到…」/「打开文件」选择器，拿到 content:// 出入口后在 IO 线程读写。
 */
@Composable
fun JournalBackupRows(runtime: AppRuntime, onMessage: (String) -> Unit) {
    val c = LocalAppColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Delegated to the journal's observable data, so this section recomposes when records change;
    // it is read only for the export row's subtitle.
    val data by runtime.journal.data

    // Set before each background job and cleared after it ends, whether it succeeded or failed.
    var busy by remember { mutableStateOf(false) }
    // While non-null, the confirmation dialog is shown; cancel, confirm, or dismissing while idle
    // clears it.
    var pending by remember { mutableStateOf<JournalBackup.Payload?>(null) } // 读完待确认的导入
    // Held only by `remember`, so it is lost once this composable leaves composition.
    var lastExport by remember { mutableStateOf<String?>(null) } // 上次导出的时间（仅本次会话）
    var result by remember { mutableStateOf<String?>(null) }     // 一段话的结果说明

    // ── 导出 ──
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri == null || busy) return@rememberLauncherForActivityResult
        // Set before the coroutine starts, so a second picker result or tap that arrives in the
        // meantime is rejected.
        busy = true
        scope.launch {
            // `runCatching` turns any exception from building the JSON or writing the stream into
            // a value; `exceptionOrNull` gives null on success.
            val failure = withContext(Dispatchers.IO) {
                runCatching {
                    val json = runtime.journal.exportBackup("1.1.33")
                    // `openOutputStream` can return null, and the elvis then raises an error;
                    // without it a null stream would count as a successful export.
                    context.contentResolver.openOutputStream(uri)?.use { out ->
                        out.write(json.toByteArray(Charsets.UTF_8))
                        out.flush()
                    } ?: error("写不进这个位置")
                }.exceptionOrNull()
            }
            // Cleared on the composition scope after `withContext` returns, so UI state is never
            // touched from the IO thread.
            busy = false
            if (failure == null) {
                // 24-hour time, e.g. 14:05, shown in both the toast text and the export row's
                // subtitle.
                val hm = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA))
                lastExport = hm
                onMessage("零记数据已导出（$hm）")
            } else {
                // A failure opens the result dialog; a success only reports through `onMessage`.
                result = "导出失败：${UserMessage.of(failure, "无法写入所选位置")}"
            }
        }
    }

    // ── 导入：先读、解码，让用户看清楚摘要再确认。选择器放宽到 */*，校验交给 decode。 ──
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null || busy) return@rememberLauncherForActivityResult
        busy = true
        scope.launch {
            val parsed = withContext(Dispatchers.IO) {
                runCatching {
                    // A null input stream becomes a `BackupException`, so it shares the failure
                    // path with decode errors.
                    val text = context.contentResolver.openInputStream(uri)?.use {
                        it.bufferedReader(Charsets.UTF_8).readText()
                    } ?: throw JournalBackup.BackupException("打不开这个文件")
                    // `getOrThrow` rethrows a decode failure inside `runCatching`, so `parsed`
                    // carries the error itself.
                    JournalBackup.decode(text).getOrThrow()
                }
            }
            busy = false
            // A successful decode imports nothing yet; it only stores the payload for the
            // confirmation dialog.
            parsed.onSuccess { pending = it }
            parsed.onFailure { result = UserMessage.of(it, "这个文件读不出来") }
        }
    }

    // ── 主体：导出 / 导入入口 ──
    ClickRow(
        "导出数据",
        when {
            // Subtitle precedence: busy wins, then the last export time, then the local record
            // summary.
            busy -> "处理中…"
            lastExport != null -> "上次导出 $lastExport，再导一次会另存一个文件"
            else -> localSummary(data)
        },
        icon = Icons.Filled.Save,
        onClick = {
            if (!busy) exportLauncher.launch(JournalBackup.fileName())
        },
    )
    Spacer(Modifier.height(2.dp))
    ClickRow(
        "导入数据",
        if (busy) "处理中…" else "选一个备份文件，与本机数据合并，不覆盖已有记录",
        icon = Icons.Filled.Restore,
        onClick = {
            if (!busy) importLauncher.launch(arrayOf("*/*"))
        },
    )
    Spacer(Modifier.height(10.dp))
    Text(
        "账单、打卡、里程都只存在这台手机上。换手机时：旧机「导出数据」→ 把文件带过去 → 新机装好图个吉利后「导入数据」。文件里有你的花费与行程，别随手发给别人。",
        color = c.textSecondary,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )

    // ── 导入前摘要确认 ──
    pending?.let { payload ->
        AlertDialog(
            onDismissRequest = { if (!busy) pending = null },
            title = { Text("导入零记数据", color = c.textPrimary) },
            text = {
                Column {
                    Text(
                        JournalBackup.describe(payload),
                        color = c.textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "会合并进这台手机现有的零记，不会删掉已经记下的内容。",
                        color = c.textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (busy) return@TextButton
                    busy = true
                    pending = null
                    scope.launch {
                        // The merge runs off the main thread; its result is what `describe` turns
                        // into the summary text.
                        val merged = withContext(Dispatchers.IO) {
                            // 放到 IO 线程执行，不堵 UI。
                            runCatching { runtime.journal.importBackup(payload) }
                        }
                        busy = false
                        // On success the same summary goes both to the result dialog and to
                        // `onMessage`.
                        merged.onSuccess {
                            val summary = JournalBackup.describe(it)
                            result = summary
                            onMessage(summary)
                        }
                        merged.onFailure {
                            result = "导入失败：${UserMessage.of(it, "这个文件读不出来")}"
                        }
                    }
                }) {
                    Text(if (busy) "导入中…" else "导入", color = c.accent)
                }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) {
                    Text("取消", color = c.textSecondary)
                }
            },
            containerColor = c.panelBg,
        )
    }

    // ── 结果说明 ──
    result?.let { text ->
        AlertDialog(
            onDismissRequest = { result = null },
            title = { Text("零记数据", color = c.textPrimary) },
            text = {
                Text(text, color = c.textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
            },
            confirmButton = {
                TextButton(onClick = { result = null }) {
                    Text("好", color = c.accent)
                }
            },
            containerColor = c.panelBg,
        )
    }
}

/** 本机已有记录的简短概览。 */
private fun localSummary(data: JournalData): String {
    // Only non-empty categories are listed; for 3 costs, no check-ins and 5 days of mileage the
    // result is "本机：记账 3 笔 · 里程 5 天".
    val parts = buildList {
        if (data.costs.isNotEmpty()) add("记账 ${data.costs.size} 笔")
        if (data.checkins.isNotEmpty()) add("打卡 ${data.checkins.size} 城")
        if (data.dailyKm.isNotEmpty()) add("里程 ${data.dailyKm.size} 天")
    }
    // When all three collections are empty, a fixed no-data message is returned instead of an
    // empty prefix.
    return if (parts.isEmpty()) "本机还没有零记数据" else "本机：" + parts.joinToString(" · ")
}
