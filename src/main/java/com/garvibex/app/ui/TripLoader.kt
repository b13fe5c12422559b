package com.garvibex.app.ui

import android.content.Context

/**
 * Loads the stored trips together with a status line via [loadTrips].
 */
internal class TripLoader(
    private val context: Context
) {
    /**
     * Not a suspend function, so it runs on whatever thread calls it.
     */
    operator fun invoke() = loadTrips(context)
}
