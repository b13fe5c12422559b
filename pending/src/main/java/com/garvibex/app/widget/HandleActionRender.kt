package com.garvibex.app.widget

import android.content.Context

private fun handleActionRender(appContext: Context) {
    // Render errors are discarded; the action handler continues even if drawing fails.
    runCatching {
        VehicleWidget.render(
            context = appContext,
            busy = false,
        )
    }
}
