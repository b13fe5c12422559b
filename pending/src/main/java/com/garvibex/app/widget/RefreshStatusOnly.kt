package com.garvibex.app.widget

import com.garvibex.app.ui.AppRuntime
import com.garvibex.app.ui.CarStatus

/**
 * Suspends until refreshStatus returns; any exception reaches the caller.
 */
private suspend fun refreshStatusOnly(runtime: AppRuntime): CarStatus = runtime.refreshStatus()
