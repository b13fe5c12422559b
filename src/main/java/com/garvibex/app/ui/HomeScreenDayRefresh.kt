/*
 * Polls for a day change on the main page: it keeps the current day key, wakes every minute and,
 * on a new key, calls refresh and refreshEnergy.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import com.garvibex.app.journal.JournalDates

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Checks once a minute and refreshes when the calendar day has changed.
internal suspend fun dayChangeRefresh(
    onMainPage: Boolean,
    lastRequestAt: Ref.LongRef,
    runtime: AppRuntime,
    scope: CoroutineScope,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>
) {
    // Off the main page it returns at once, so no polling starts.
    if (!onMainPage) return
    var day = JournalDates.dayKey(JournalDates.todayStart())
    while (true) {
        // The loop ends only when the calling coroutine is cancelled, since delay throws then.
        delay(60_000)
        val today = JournalDates.dayKey(JournalDates.todayStart())
        if (today != day) {
            day = today
            refresh(lastRequestAt, runtime, scope, refreshError, refreshing, true)
            refreshEnergy(scope, runtime, true)
        }
    }
}
