package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvibex.app.geely.VoltHistory

/**
 * Loads the recorded voltage samples (timestamp, volts) into [points].
 */
internal class VoltChartLoader(
    private val context: Context,
    private val points: MutableState<List<Pair<Long, Float>>>
) {
    suspend operator fun invoke() {
        // Each call replaces the previous points instead of merging with them.
        points.value = VoltHistory(context).samples()
    }
}
