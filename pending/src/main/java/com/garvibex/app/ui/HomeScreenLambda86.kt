/*
 * Captures a LazyListState, a list, a CoroutineScope, the AppRuntime, a Boolean, a LongRef and a
 * set of State and MutableState holders as content with a BoxWithConstraintsScope receiver. Its
 * invoke takes the constraints scope, the Composer and the changed flags and forwards them, after
 * the fifteen captured fields, to homeScreenLambda86.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class HomeScreenLambda86(
    val lazyListState: LazyListState,
    val list: List<*>,
    val state2: MutableState<*>,
    val state3: State<*>,
    val state4: MutableState<*>,
    val scope: CoroutineScope,
    val flag: Boolean,
    val runtime: AppRuntime,
    val state8: MutableState<*>,
    val ref9: Ref.LongRef,
    val state10: MutableState<*>,
    val state11: MutableState<*>,
    val state12: MutableState<*>,
    val state13: MutableState<*>,
    val state14: MutableState<*>
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        // The list is held as List<*>, so its element type is not checked at this point.
        homeScreenLambda86(lazyListState, list, state2, state3, state4, scope, flag, runtime, state8, ref9, state10, state11, state12, state13, state14, boxWithConstraintsScope, composer, changed)
    }
}
