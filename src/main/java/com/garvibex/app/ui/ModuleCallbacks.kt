package com.garvibex.app.ui

/** Bundles page-specific callbacks and state into a single parameter. */
data class ModuleCallbacks(
    val onOpenClimate: () -> Unit = {},
    val onOpenFridge: () -> Unit = {},
    val onAcOn: () -> Unit = {},
    val onAcOff: () -> Unit = {},
    val onToggleFridge: (Boolean) -> Unit = {},
    val acBusy: Boolean = false,
    val onRefreshEnergy: () -> Unit = {},
)
