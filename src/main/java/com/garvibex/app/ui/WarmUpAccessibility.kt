/*
 * Waits two frames, then warms up accessibility quieting for the given context.
 */
package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.withFrameNanos

private suspend fun warmUpAccessibility(coachContext: Context) {
    withFrameNanos {}
    withFrameNanos {}
    AccessibilityQuiet.warmUp(coachContext)
}
