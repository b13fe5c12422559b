package com.garvibex.app

import androidx.compose.runtime.Composable
import com.garvibex.app.ui.GarviBexApp
import com.garvibex.app.ui.theme.GarviBexTheme

internal object ComposableSingletonsMainActivityKt {
    /**
     * Wraps GarviBexApp, held by the other lambda, in GarviBexTheme.
     */
    internal val `lambda$2022592381`: @Composable () -> Unit = {
        GarviBexTheme(content = ComposableSingletonsMainActivityKt.`lambda$267294203`)
    }

    internal val `lambda$267294203`: @Composable () -> Unit = {
        GarviBexApp()
    }
}
