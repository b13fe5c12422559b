package com.garvibex.app.ui

import com.garvibex.app.Commands
import com.garvibex.app.LeapmotorApi

internal class AppRuntimeShutDownPowerDrains(
    private val commands: List<String>,
    private val runtime: AppRuntime,
    private val onProgress: (done: Int, total: Int) -> Unit,
) {
    fun execute(): String {
        // Duplicates are dropped so each command is sent once, and the progress total counts only
        // unique commands.
        val uniquePending = commands.distinct()
        if (uniquePending.isEmpty()) {
            return "没有正在耗电的功能"
        }
        // The PIN is required only when something is pending, so an empty list never throws.
        val pin = runtime.sessionStore.loadOpPassword() ?: throw NeedPinException()
        val api = LeapmotorApi(runtime.session)
        val failed = mutableListOf<String>()
        uniquePending.forEachIndexed { index, cmd ->
            runCatching {
                val command = Commands.build(cmd)
                runtime.withNetworkRetry {
                    api.sendControl(command, pin)
                }
            }.onFailure { failed += cmd }
            onProgress(index + 1, uniquePending.size)
            // Pause between consecutive commands
            if (index != uniquePending.lastIndex) {
                Thread.sleep(800L)
            }
        }
        val successCount = uniquePending.size - failed.size
        return when {
            failed.isEmpty() -> "已关闭 $successCount 项"
            // Failed command names are listed only when none succeeded.
            successCount == 0 -> "关闭失败（${failed.joinToString("、")}）"
            else -> "已关闭 $successCount 项，${failed.size} 项未成功"
        }
    }
}
