package com.garvibex.app

/**
 * contentDescription is always set, even when command is null.
 */
data class TrunkControlPresentation(
    /**
     * Null means "do not send any command".
     */
    val command: String?,
    val contentDescription: String
)
