/*
 * Provides the edit button's callback, which only sets showControlEditor to true and never sets it
 * back to false.
 */
package com.garvibex.app.ui

private class ShowControlEditorAction(
    private val showControlEditor: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showControlEditor.value = true
    }
}

/** 编辑按钮的点按：打开控车按钮编辑。 */
internal fun editButtonAction(showControlEditor: androidx.compose.runtime.MutableState<Boolean>): () -> Unit =
    ShowControlEditorAction(showControlEditor)
