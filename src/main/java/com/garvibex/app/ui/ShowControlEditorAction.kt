package com.garvibex.app.ui

/**
 * Only ever sets the editor flag to true; it never clears it.
 */
private class ShowControlEditorAction(
    private val showControlEditor: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showControlEditor.value = true
    }
}
