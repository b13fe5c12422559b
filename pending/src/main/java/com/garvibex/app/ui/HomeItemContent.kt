/*
 * Renders one cell of the home screen's quick-control row. The entry at the given index is either
 * the "__edit__" marker, which shows an edit button, or a control id looked up in ControlActions
 * and shown as a QuickButton. The class is itself the item lambda, so the lazy list calls invoke
 * once per index. Screen state arrives as shared MutableState and Ref holders, which a click hands
 * to quickButtonAction so the handler can update the whole screen.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * [HomeScreen] 快捷控制列表中 items 的内容 lambda：编辑按钮或对应的快捷控制按钮。
 */
internal class HomeItemContent(
    private val items: List<String>,
    private val itemWidth: Dp,
    private val showControlEditor: MutableState<Boolean>,
    private val status: State<CarStatus?>,
    private val controlling: MutableState<String?>,
    private val scope: CoroutineScope,
    private val confirmGate: Boolean,
    private val runtime: AppRuntime,
    private val actionMessage: MutableState<String?>,
    private val lastRequestAt: Ref.LongRef,
    private val pendingCommand: MutableState<String?>,
    private val showPinDialog: MutableState<Boolean>,
    private val pendingConfirm: MutableState<String?>,
    private val refreshError: MutableState<String?>,
    private val refreshing: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // The index must lie within items, or this throws.
            val item = items[index]
            Box(modifier = Modifier.width(itemWidth), contentAlignment = Alignment.Center) {
                if (item == "__edit__") {
                    // remember keeps one action instance for this cell across recompositions.
                    EditButton(remember { editButtonAction(showControlEditor) })
                } else {
                    val action = ControlActions.find(item)
                    // An id with no matching action still leaves an empty box of itemWidth, so the
                    // row spacing stays the same.
                    if (action != null) {
                        val active = ControlActions.isActive(item, status.value)
                        QuickButton(
                            label = action.label,
                            iconRes = action.iconRes,
                            busy = controlling.value == item,
                            active = active,
                            onClick = { quickButtonAction(
                                action, item, this@HomeItemContent.scope, confirmGate, runtime, status, controlling,
                                actionMessage, lastRequestAt, pendingCommand, showPinDialog,
                                pendingConfirm, refreshError, refreshing
                            ) }
                        )
                    }
                }
            }
    }
}
