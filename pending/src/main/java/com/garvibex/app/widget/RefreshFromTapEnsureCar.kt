package com.garvibex.app.widget

import android.content.Context
import android.graphics.Bitmap
import com.garvibex.app.ui.AppRuntime

/**
 * Takes the application context, as tap handling passes it, and may return null.
 */
private suspend fun refreshFromTapEnsureCar(
    appContext: Context,
    runtime: AppRuntime,
): Bitmap? = VehicleWidget.ensureCar(appContext, runtime)
