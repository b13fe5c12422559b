/*
 * Holds the latest CarStatus shared across threads with its capture time. get returns it only if
 * captured at or after since and no older than maxAgeMs.
 */
package com.garvibex.app.ui

object StatusSnapshot {
    @Volatile private var value: CarStatus? = null
    @Volatile private var at: Long = 0L

    fun put(status: CarStatus?, capturedAt: Long = System.currentTimeMillis()) {
        value = status
        at = if (status == null) 0L else capturedAt
    }

    fun get(
        maxAgeMs: Long = 30_000L,
        since: Long = 0L,
        now: Long = System.currentTimeMillis(),
    ): CarStatus? {
        val snapshot = value ?: return null
        if (at <= 0L || at < since) return null
        if (now - at > maxAgeMs) return null
        return snapshot
    }
}
