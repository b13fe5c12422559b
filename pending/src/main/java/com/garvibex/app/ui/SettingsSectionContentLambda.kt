package com.garvibex.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Forwards a themed section of the settings screen to its composable body.
class SettingsSectionContentLambda(val colors: AppColors, val runtime: AppRuntime, val observed: State<*>, val firstState: MutableState<*>, val secondState: MutableState<*>) : (Composer, Int) -> Any? {
    /**
     * Captured colors, runtime and states go first, then the composer and change flags; the result
     * is returned as is.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return settingsSectionContent(this.colors, this.runtime, this.observed, this.firstState, this.secondState, composer, changed)
    }
}
