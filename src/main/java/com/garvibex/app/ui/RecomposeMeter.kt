package com.garvibex.app.ui

/**
 * Global, monotonically increasing counter; [mark] increments it.
 */
object RecomposeMeter {
    /**
     * Only mark changes the total, because the setter is private.
     */
    @Volatile var total: Long = 0
        private set

    fun mark() {
        total += 1
    }
}
