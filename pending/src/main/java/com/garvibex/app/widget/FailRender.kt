package com.garvibex.app.widget

import android.content.Context

private fun failRender(context: Context) {
    // Any render exception is swallowed, so the failure path cannot throw again.
    runCatching {
        VehicleWidget.render(context = context, busy = false)
    }
}
