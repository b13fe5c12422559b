/*
 * Holds the root composable lambdas as singletons, so the themed app content is built once and
 * reused.
 */
package com.garvibex.app

import androidx.compose.runtime.Composable
import com.garvibex.app.ui.GarviBexApp
import com.garvibex.app.ui.theme.GarviBexTheme

internal object ComposableSingletonsMainActivityKt {
    /**
     * Wraps GarviBexApp, held by the other lambda, in GarviBexTheme.
     */
    internal val themedApp: @Composable () -> Unit = {
        GarviBexTheme(content = ComposableSingletonsMainActivityKt.app)
    }

    /**
     * This is read only when themedApp runs, after the object is initialized, so declaring it
     * second is fine.
     */
    internal val app: @Composable () -> Unit = {
        GarviBexApp()
    }
}
