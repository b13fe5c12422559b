package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvibex.app.geely.RecorderClient
import com.garvibex.app.geely.RecorderClip

/**
 * Discovers the dashcam and lists its clips. Returns the clip list (null when no recorder was found
 * or the lookup failed) and the status line to show. Progress messages from the listing are written
 * to [status] as they arrive.
 */
internal class RecorderDiscovery(
    private val context: Context,
    private val status: MutableState<String>
) {
    operator fun invoke(): Pair<List<RecorderClip>?, String> = try {
        val client = RecorderClient(context)
        // A null discovery result means no recorder answered, so listing is skipped and the list
        // is null.
        if (client.discover() == null) {
            null to "没找到记录仪：确认已连上记录仪热点后再试"
        } else {
            // Progress messages overwrite status while listing runs, from the thread running this
            // call.
            val list = client.listAll { msg -> status.value = msg }
            list to "找到 ${list.size} 段录像（${client.family.label} 方案）"
        }
    } catch (e: Throwable) {
        null to ("查找出错：" + (e.message ?: "未知"))
    }
}
