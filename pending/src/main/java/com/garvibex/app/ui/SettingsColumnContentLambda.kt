/*
 * Holds the runtime, action callback and state holders of the settings screen so Compose can call
 * the object as ColumnScope content, forwarding each value to settingsColumnContent.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Forwards the column content of the settings screen to its composable body.
class SettingsColumnContentLambda(val runtime: AppRuntime, val action: () -> Unit, val primaryState: MutableState<*>, val firstObserved: State<*>, val secondObserved: State<*>, val secondaryState: MutableState<*>) : (ColumnScope, Composer, Int) -> Any? {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Any? {
        // The receiver scope moves from first to after the captured values, ahead of the composer
        // and change mask.
        return settingsColumnContent(this.runtime, this.action, this.primaryState, this.firstObserved, this.secondObserved, this.secondaryState, scope, composer, changed)
    }
}
