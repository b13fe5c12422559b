/*
 * Captures thirty-one values as content called with a Composer and an Int, and passes them on to
 * homeScreenLambda75. Most are MutableState holders; the others are a CoroutineScope, the
 * AppRuntime, an index, a Boolean, one read-only State and a LongRef.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class HomeScreenLambda75(
    val state0: MutableState<*>,
    val scope: CoroutineScope,
    val runtime: AppRuntime,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val state11: MutableState<*>,
    val state12: MutableState<*>,
    val index13: Int,
    val state14: MutableState<*>,
    val state15: MutableState<*>,
    val state16: MutableState<*>,
    val ref17: Ref.LongRef,
    val state18: MutableState<*>,
    val state19: MutableState<*>,
    val state20: MutableState<*>,
    val state21: MutableState<*>,
    val state22: MutableState<*>,
    val state23: MutableState<*>,
    val flag24: Boolean,
    val state25: State<*>,
    val state26: MutableState<*>,
    val state27: MutableState<*>,
    val state28: MutableState<*>,
    val state29: MutableState<*>,
    val state30: MutableState<*>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments match by position only. Twenty-five of them are MutableState<*>, so a
        // reordering here or in homeScreenLambda75 compiles but passes the wrong holder. composer
        // and changed go last.
        homeScreenLambda75(state0, scope, runtime, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, index13, state14, state15, state16, ref17, state18, state19, state20, state21, state22, state23, flag24, state25, state26, state27, state28, state29, state30, composer, changed)
    }
}
