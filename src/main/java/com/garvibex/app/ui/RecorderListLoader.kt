/*
 * Replaces the saved-clip state with the list read from a new DvrLibrary on each call.
 */
package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvibex.app.geely.DvrLibrary
import com.garvibex.app.geely.SavedClip

/**
 * Loads the locally saved dashcam clips into [saved].
 */
internal class RecorderListLoader(
    private val context: Context,
    private val saved: MutableState<List<SavedClip>>
) {
    /**
     * It suspends, so callers must invoke it from a coroutine.
     */
    suspend operator fun invoke() {
        saved.value = DvrLibrary(context).list()
    }
}
