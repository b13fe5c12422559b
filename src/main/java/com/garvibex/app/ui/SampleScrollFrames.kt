/*
 * When perf logging is on, opens a frame-by-frame sampling window each time a scroll begins,
 * recording scroll position and frame time.
 */
package com.garvibex.app.ui

import android.view.Choreographer
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

private suspend fun sampleScrollFrames(homeScrollState: ScrollState) {
    if (!PerfLogger.enabled) return
    snapshotFlow { homeScrollState.isScrollInProgress }
        .distinctUntilChanged()
        .collect { scrolling ->
            if (scrolling && !PerfLogger.samplingNow) {
                PerfLogger.samplingNow = true
                PerfLogger.onScrollStartFrameWindow()
                val choreographer = Choreographer.getInstance()
                // Samples every frame for three seconds after the window starts.
                val frameCallback = object : Choreographer.FrameCallback {
                    override fun doFrame(frameTimeNanos: Long) {
                        PerfLogger.onScrollFrame(homeScrollState.value.toFloat(), frameTimeNanos)
                        // The time is measured against windowStartNanos. Each frame re-posts its
                        // callback until that limit passes.
                        if (System.nanoTime() - PerfLogger.windowStartNanos < 3_000_000_000L) {
                            choreographer.postFrameCallback(this)
                        } else {
                            // The flag is reset before onScrollEnd so that the next scroll can
                            // open a new window.
                            PerfLogger.samplingNow = false
                            PerfLogger.onScrollEnd()
                        }
                    }
                }
                choreographer.postFrameCallback(frameCallback)
            }
        }
}
