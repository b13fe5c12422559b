/*
 * Wraps a composable body as a Function2 object. The constructor captures the destination-search
 * state holders, callbacks and services, and each invoke from Compose forwards all of them to
 * destinationSearchLambda17 in a fixed order.
 */
package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.garvibex.app.AmapPoi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class DestinationSearchLambda17(
    private val onClick: () -> Unit,
    private val colors: AppColors,
    private val hasKey: Boolean,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val runtime: AppRuntime,
    private val onPick: (AmapPoi) -> Unit,
    private val query: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val searchJob: MutableState<Job?>,
    private val results: MutableState<List<AmapPoi>>,
    private val geoLine: MutableState<String?>,
    private val context: Context,
) : Function2<Composer, Int, Any?> {
    /**
     * The composer and changed value go through unchanged as the last two arguments, and the
     * delegate's result is returned as is.
     */
    override fun invoke(composer: Composer, changed: Int): Any {
        return destinationSearchLambda17(
            onClick, colors, hasKey, focusManager,
            scope, runtime, onPick, query,
            searching, message, searchJob,
            results, geoLine, context, composer, changed,
        )
    }
}
