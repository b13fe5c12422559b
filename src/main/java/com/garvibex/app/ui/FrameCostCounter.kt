package com.garvibex.app.ui

import android.os.Build
import android.view.FrameMetrics

/**
 * 逐帧成本计数：把收到的每帧 FrameMetrics 折进累计量——
 * 取 SYNC_DURATION(5)+DRAW_DURATION(4)，两者都 `>= 0` 才计入 CPU 耗时；
 * GPU 耗时用 SDK≥S 门控(<S 字段未定义 → 只计 CPU)。
 */
internal class FrameCostCounter {
    private var cpuNanos = 0L      // = add 累计的 SYNC+DRAW 纳秒和
    private var gpuNanos = 0L
    private var frames = 0
    private var gpuFrames = 0      // GPU 帧数（≤ frames；SDK<S 或字段未采到时不累计）

    fun add(metrics: FrameMetrics) {
        val syncDuration = metrics.getMetric(FrameMetrics.SYNC_DURATION)
        val drawDuration = metrics.getMetric(FrameMetrics.DRAW_DURATION)
        if (syncDuration >= 0 && drawDuration >= 0) cpuNanos += syncDuration + drawDuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // GPU 耗时(GPU_DURATION)，仅 SDK≥S 可用。
            val g = metrics.getMetric(FrameMetrics.GPU_DURATION)
            if (g >= 0) { gpuNanos += g; gpuFrames++ }
        }
        // Frames count even when their CPU time was skipped, so skipped frames lower the CPU
        // average.
        frames++
    }

    fun take(): FrameCost {                             // 取当前窗口均值并清零（进入下一窗口）
        // An empty window reports -1 for both values.
        if (frames == 0) return FrameCost()
        // For example, 3 frames summing to 30,000,000 ns give 10.0 ms.
        val c = cpuNanos.toFloat() / frames / 1_000_000f
        // GPU divides by gpuFrames rather than frames, averaging only frames that reported GPU
        // time.
        val g = if (gpuFrames == 0) -1f else gpuNanos.toFloat() / gpuFrames / 1_000_000f
        cpuNanos = 0L; gpuNanos = 0L; frames = 0; gpuFrames = 0
        return FrameCost(c, g)
    }
}
