package com.garvibex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import kotlin.math.floor

// --- Animation timing constants ---

/** Duration of a single fan animation cycle in milliseconds. */
const val FAN_CYCLE_MS = 1500

/** Frame interval for animations (0L = advance on every frame). */
const val FRAME_INTERVAL_NS: Long = 0L

// --- Shared looping progress ---

/**
 * Compute the next loop phase in `[0, 1)` after advancing by [deltaNanos] within a cycle of [cycleMs].
 *
 * Returns [current] unchanged when there is nothing meaningful to advance (non-positive delta, invalid
 * cycle, non-finite step), returns `0f` for a NaN [current], and wraps the phase into `[0, 1)` via
 * [floor] otherwise.
 */
fun advanceLoopPhase(current: Float, deltaNanos: Long, cycleMs: Int): Float {
    if (cycleMs <= 0) return current
    val dt = deltaNanos.toFloat() / 1_000_000f
    if (dt <= 0f || dt.isNaN()) return current
    // A NaN phase would stay NaN on every later step, so it restarts at 0.
    if (current.isNaN()) return 0f
    val delta = dt / cycleMs.toFloat()
    if (delta.isNaN() || delta.isInfinite()) return current
    val next = current + delta
    // Wraps into [0, 1), negatives included: 0.9 plus a 300 ms step in a 1500 ms cycle gives 1.1,
    // which becomes 0.1.
    return next - floor(next)
}

/**
 * Shared looping progress in `[0, 1)` driven by the Compose frame clock.
 *
 * This helper must only be called from a Compose UI context because it uses [LaunchedEffect] and
 * [withFrameNanos].
 *
 * The value stops advancing when [enabled] is false, `cycleMs <= 0`, or `intervalNs < 0`. While [paused]
 * is true, frame time is not counted. With a positive [intervalNs], frame time is accumulated and applied
 * once it reaches the interval.
 */
@Composable
fun rememberLoopProgress(
    cycleMs: Int,
    enabled: Boolean,
    intervalNs: Long = FRAME_INTERVAL_NS,
    paused: State<Boolean>? = null
): State<Float> {
    val progress = remember { mutableFloatStateOf(0f) }
    // A key change restarts the loop with a fresh baseline, while the remembered progress carries
    // over.
    LaunchedEffect(cycleMs, enabled, intervalNs, paused) {
        // Returning ends the effect, so progress keeps its last value instead of resetting.
        if (!enabled || cycleMs <= 0 || intervalNs < 0L) return@LaunchedEffect
        var lastTimeNs = 0L
        var accumulated = 0L
        while (true) {
            withFrameNanos { timeNs ->
                if (lastTimeNs == 0L) {
                    // The first frame only sets the baseline; progress starts moving once a second
                    // frame gives a delta.
                    lastTimeNs = timeNs
                } else {
                    val deltaNanos = timeNs - lastTimeNs
                    // The baseline moves even while paused, so the paused span never lands in the
                    // first delta after resuming.
                    lastTimeNs = timeNs
                    // Frames that pass while paused are skipped and not added to the accumulated time.
                    val isPaused = paused?.value == true
                    if (!isPaused && deltaNanos > 0) {
                        if (intervalNs == 0L) {
                            progress.floatValue = advanceLoopPhase(progress.floatValue, deltaNanos, cycleMs)
                        } else {
                            accumulated += deltaNanos
                            if (accumulated >= intervalNs) {
                                // The whole accumulated time is applied, so sampling at the
                                // interval loses no elapsed time.
                                progress.floatValue = advanceLoopPhase(progress.floatValue, accumulated, cycleMs)
                                accumulated = 0L
                            }
                        }
                    }
                }
            }
        }
    }
    return progress
}
