package com.garvibex.app.ui

import com.garvibex.app.FridgeMode
import com.garvibex.app.FridgeStyle

/**
 * Snapshot of the fridge's state; any field may be unknown (null).
 */
data class FridgeSnapshot(
    val enabled: Boolean? = null,
    val mode: FridgeMode? = null,
    val style: FridgeStyle? = null,
    val temp: Int? = null,
)
