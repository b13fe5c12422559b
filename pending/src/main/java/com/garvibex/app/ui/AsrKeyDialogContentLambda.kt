/*
 * Wraps the dialog's shared state in an object Compose can call as a (Composer, Int) function,
 * passing the scope, runtime, input fields, flags and colors unchanged to asrKeyDialogContent.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Forwards the speech-recognition key dialog content to its composable body.
class AsrKeyDialogContentLambda(val scope: CoroutineScope, val runtime: AppRuntime, val apiInput: MutableState<String>, val secretInput: MutableState<String>, val checking: MutableState<Boolean>, val message: MutableState<String>, val showAsrKey: MutableState<Boolean>, val failure: MutableState<String>, val colors: AppColors) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changed: Int): Any? {
        // The composer and change mask go last, and the body's return value is handed straight
        // back to the caller.
        return asrKeyDialogContent(this.scope, this.runtime, this.apiInput, this.secretInput, this.checking, this.message, this.showAsrKey, this.failure, this.colors, composer, changed)
    }
}
