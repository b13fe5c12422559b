/*
 * A debug overlay that, while visible, counts Compose frames per second of frame time and reads
 * the display refresh rates. Meanwhile a FrameMetrics listener feeds each frame's cost into
 * FrameCostCounter. Once per window, take() drains the counter into the CPU/GPU figures shown.
 */
package com.garvibex.app.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Window
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * 帧率浮窗：每秒一个窗口，显示实测帧率、当前 / 最高刷新率（[FrameStats]）、
 * 窗口内 CPU / GPU 单帧耗时（[FrameCostCounter]），性能日志录制中时另起一行提示（[PerfLogger]）。
 */
@Composable
fun FrameStatsOverlay(visible: Boolean) {
    // Returning before any remember means that hiding the overlay drops all its state and effects;
    // they start again from zero when it is shown.
    if (!visible) return
    val view = LocalView.current
    var stats by remember { mutableStateOf(FrameStats()) }
    var cost by remember { mutableStateOf(FrameCost()) }
    val counter = remember { FrameCostCounter() }

    // FrameMetrics arrive on the main looper, the same thread that takes the window average.
    DisposableEffect(view) {
        val window: Window? = (view.context as? Activity)?.window
        val listener = Window.OnFrameMetricsAvailableListener { _, m, _ -> counter.add(m) }
        // Registration is wrapped in runCatching and recorded in added, so onDispose removes the
        // listener only if it was registered; with no Activity window, nothing is attached.
        val added = window != null &&
            runCatching { window.addOnFrameMetricsAvailableListener(listener, Handler(Looper.getMainLooper())) }.isSuccess
        onDispose { if (added) runCatching { window?.removeOnFrameMetricsAvailableListener(listener) } }
    }

    LaunchedEffect(view) {
        // The first withFrameNanos only fixes the window start; counting begins with the next
        // frame.
        var start = withFrameNanos { it }
        var frames = 0
        while (true) {
            val now = withFrameNanos { it }
            frames++
            // One window per second of frame time; 61 frames over 1.01 s give 60 fps.
            if (now - start >= 1_000_000_000L) {
                // display can be null; both rates then fall back to 60, and peakRate takes the
                // highest rate among the supported modes.
                val display = view.display
                stats = FrameStats(
                    fps = (frames * 1_000_000_000L / (now - start)).toInt(),
                    refreshRate = display?.refreshRate?.toInt() ?: 60,
                    peakRate = display?.supportedModes?.maxOfOrNull { it.refreshRate }?.toInt() ?: 60,
                )
                cost = counter.take()
                // The next window restarts from this frame's timestamp, so time past the
                // one-second mark stays in the window just closed.
                start = now
                frames = 0
            }
        }
    }

    Box(Modifier.fillMaxSize().statusBarsPadding().padding(8.dp), contentAlignment = Alignment.TopEnd) {
        Column(
            Modifier
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 5.dp),
        ) {
            // Negative costs show as "--"; other values show one decimal in the US locale, so the
            // separator is always a dot.
            val line = { v: Float -> if (v < 0f) "--" else String.format(Locale.US, "%.1f", v) }
            Text("${stats.fps} fps · ${stats.refreshRate}/${stats.peakRate} Hz", color = Color.White, fontSize = 11.sp)
            Text("CPU ${line(cost.cpuMs)} ms · GPU ${line(cost.gpuMs)} ms", color = Color.White, fontSize = 11.sp)
            if (PerfLogger.samplingNow) Text("性能日志录制中", color = Color(0xFFFFD166), fontSize = 11.sp)
        }
    }
}
