/*
 * Maps retry attempts and consecutive miss counts to backoff delays and direct-fallback decisions.
 */
package com.garvibex.app.bluetooth

object BleReconnectPolicy {
    /**
     * Negative attempts clamp to 0; from attempt 4 onward the delay stays capped at 30 s.
     */
    fun delayMillis(attempt: Int): Long = when (attempt.coerceAtLeast(0)) {
        0 -> 2_000L
        1 -> 5_000L
        2 -> 10_000L
        3 -> 20_000L
        else -> 30_000L
    }

    /**
     * True only in background on every fifth miss (5, 10, 15 …); a count of 0 never qualifies.
     */
    fun shouldAttemptDirectFallback(foreground: Boolean, consecutiveMissCount: Int): Boolean =
        !foreground &&
            consecutiveMissCount > 0 &&
            consecutiveMissCount % 5 == 0

    fun probeDelayMillis(
        foreground: Boolean,
        inCarMediaActive: Boolean,
        consecutiveMissCount: Int,
    ): Long = when {
        // Active in-car media takes precedence over every other case, including foreground.
        inCarMediaActive -> 30_000L
        foreground || consecutiveMissCount <= 0 -> 1_500L
        consecutiveMissCount == 1 -> 3_000L
        consecutiveMissCount == 2 -> 5_000L
        consecutiveMissCount in 3..5 -> 8_000L
        else -> 12_000L
    }
}
