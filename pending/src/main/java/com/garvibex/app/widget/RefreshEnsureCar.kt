package com.garvibex.app.widget

import android.content.Context
import android.graphics.Bitmap
import com.garvibex.app.ui.AppRuntime

/**
 * Returns the ensureCar result unchanged, including null when no bitmap results.
 */
private suspend fun refreshEnsureCar(
    context: Context,
    runtime: AppRuntime,
): Bitmap? = VehicleWidget.ensureCar(context, runtime)
