package com.garvibex.app.widget

import android.content.Context

// Waits for the flash period to pass, then renders the widget again.
private suspend fun scheduleFlashExpiry(appContext: Context) {
    // The delay is 2,500 ms, so the next render comes 2.5 seconds later.
    kotlinx.coroutines.delay(2500)
    runCatching {
        VehicleWidget.render(
            context = appContext,
            busy = true,
        )
    }
}
