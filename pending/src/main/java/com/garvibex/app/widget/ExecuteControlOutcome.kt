package com.garvibex.app.widget

import com.garvibex.app.ui.AppRuntime

/**
 * The widget waits at most 3,500 ms, so 3.5 seconds per command.
 */
private suspend fun executeControlOutcome(runtime: AppRuntime, command: String): String =
    runtime.controlForWidget(command, timeoutMs = 3_500L)
