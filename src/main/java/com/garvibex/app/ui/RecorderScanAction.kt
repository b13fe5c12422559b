package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvibex.app.geely.RecorderClip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scan action for the dashcam file list: marks busy and sets the status, runs [RecorderDiscovery]
 * on the IO dispatcher, then publishes the clip list (empty when none) and status line and clears busy.
 */
internal class RecorderScanAction(
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val context: Context,
    private val clips: MutableState<List<RecorderClip>>
) {
    suspend operator fun invoke() {
        busy.value = true
        status.value = "正在查找记录仪…"
        // Discovery does network I/O, so it runs on the IO dispatcher; status shows its progress
        // meanwhile.
        val result = withContext(Dispatchers.IO) { RecorderDiscovery(context, status)() }
        clips.value = result.first ?: emptyList()
        // The final summary or error line replaces the last progress message before busy clears.
        status.value = result.second
        busy.value = false
    }
}
