/*
 * Mirrors the home scroll's in-progress flag into state and a callback. It quiets accessibility
 * while scrolling and, when perf logging is on, logs scroll start and end.
 */
package com.garvibex.app.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onCompletion

private suspend fun observeScrolling(
    homeScrollState: ScrollState,
    scrollingState: MutableState<Boolean>,
    onScrollingChange: (Boolean) -> Unit,
    coachContext: Context,
) {
    // Records whether a quiet period is open, so onCompletion can end it if collection stops
    // mid-scroll, for example on cancellation.
    var quiet = false
    // distinctUntilChanged makes each begin and end happen once per actual change.
    snapshotFlow { homeScrollState.isScrollInProgress }
        .distinctUntilChanged()
        .onCompletion { if (quiet) AccessibilityQuiet.end() }
        .collect { scrolling ->
            scrollingState.value = scrolling
            onScrollingChange(scrolling)
            if (scrolling) {
                AccessibilityQuiet.begin(coachContext)
            } else {
                AccessibilityQuiet.end()
            }
            quiet = scrolling
            if (PerfLogger.enabled) {
                if (scrolling) PerfLogger.onScrollStart(coachContext) else PerfLogger.onScrollEnd()
            }
        }
}
