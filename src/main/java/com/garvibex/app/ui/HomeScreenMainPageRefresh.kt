/*
 * Refreshes when the page changes onto the main page, and records the page flag seen on this call
 * in wasMainPage.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal fun homeScreenMainPageRefresh(
    onMainPage: Boolean,
    wasMainPage: MutableState<Boolean>,
    lastRequestAt: Ref.LongRef,
    runtime: AppRuntime,
    scope: CoroutineScope,
    refreshError: MutableState<String?>,
    refreshing: MutableState<Boolean>,
) {
    // Refresh only when the main page has just become visible.
    if (onMainPage && !wasMainPage.value) {
        refresh(lastRequestAt, runtime, scope, refreshError, refreshing, true)
    }
    // Set after the check so the next call compares against this one: false then true refreshes,
    // but true then true does not.
    wasMainPage.value = onMainPage
}
