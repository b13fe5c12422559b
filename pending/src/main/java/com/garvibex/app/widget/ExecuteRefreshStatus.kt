package com.garvibex.app.widget

import com.garvibex.app.ui.AppRuntime
import com.garvibex.app.ui.CarStatus

/**
 * Exceptions from refreshStatus are not caught here; they reach the caller.
 */
private suspend fun executeRefreshStatus(runtime: AppRuntime): CarStatus = runtime.refreshStatus()
