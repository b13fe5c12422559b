/*
 * Each time it runs, passes the captured onMainPage value once to the onMainPageChange callback.
 */
package com.garvibex.app.ui

import kotlinx.coroutines.CoroutineScope

internal class OnMainPageChangeEffect(
    private val onMainPageChange: (Boolean) -> Unit,
    private val onMainPage: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onMainPageChange(onMainPage)
    }
}
