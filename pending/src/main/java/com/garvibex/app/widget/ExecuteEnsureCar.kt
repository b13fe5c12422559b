package com.garvibex.app.widget

import android.content.Context
import android.graphics.Bitmap
import com.garvibex.app.ui.AppRuntime

/**
 * A null bitmap is passed through as is; callers must allow it.
 */
private suspend fun executeEnsureCar(
    context: Context,
    runtime: AppRuntime,
): Bitmap? = VehicleWidget.ensureCar(context, runtime)
