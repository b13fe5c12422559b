/*
 * Wraps five captured values in a no-argument function whose every call passes them unchanged to
 * MainScreenAction, so it fits wherever a () -> Unit callback is expected.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

internal class MainScreenLambda38(
    @JvmField
    val loggedIn: Boolean,
    @JvmField
    val runtime: AppRuntime,
    @JvmField
    val showDialog: MutableState<Boolean?>,
    @JvmField
    val menuOpen: MutableState<Boolean?>,
    @JvmField
    val searchQuery: MutableState<String?>
) : Function0<Unit> {
  override operator fun invoke() = MainScreenAction(loggedIn, runtime, showDialog, menuOpen, searchQuery)
}
