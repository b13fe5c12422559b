package com.garvibex.app.widget

import com.garvibex.app.ui.AppRuntime
import com.garvibex.app.ui.CarStatus

/**
 * Tap-triggered status refresh; exceptions from refreshStatus are not caught here.
 */
private suspend fun refreshFromTapStatus(runtime: AppRuntime): CarStatus = runtime.refreshStatus()
