/*
 * Closes over sixty-four values for content that runs with a BoxScope receiver. These are a
 * ScrollState, the AppRuntime, a CoroutineScope, QuickSwitchPrefs, a CustomBackdropState, a
 * string, an index, three Boolean flags, two callbacks, a LongRef and a long run of State and
 * MutableState holders. Calling it with the BoxScope, the Composer and the changed flags forwards
 * everything to homeScreenLambda48, with the captured fields first and the three call arguments
 * last.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvibex.app.QuickSwitchPrefs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * The class adds no logic of its own. Every field is a val set once at construction, and the State
 * and MutableState objects it holds are shared with whoever created them, so changes made through
 * them are visible outside this instance.
 */
class HomeScreenLambda48(
    val scrollState: ScrollState,
    val runtime: AppRuntime,
    val state2: State<*>,
    val state3: State<*>,
    val scope: CoroutineScope,
    val state5: State<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: State<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val prefs: QuickSwitchPrefs,
    val flag12: Boolean,
    val callback13: () -> Any?,
    val state14: State<*>,
    val state15: State<*>,
    val state16: State<*>,
    val state17: MutableState<*>,
    val state18: State<*>,
    val state19: MutableState<*>,
    val state20: MutableState<*>,
    val state21: MutableState<*>,
    val flag22: Boolean,
    val state23: MutableState<*>,
    val index24: Int,
    val text25: String,
    val backdrop26: AppRuntime.CustomBackdropState,
    val callback27: () -> Any?,
    val state28: MutableState<*>,
    val state29: MutableState<*>,
    val state30: State<*>,
    val state31: State<*>,
    val state32: MutableState<*>,
    val state33: State<*>,
    val state34: State<*>,
    val state35: State<*>,
    val state36: State<*>,
    val state37: MutableState<*>,
    val state38: MutableState<*>,
    val state39: MutableState<*>,
    val ref40: Ref.LongRef,
    val state41: MutableState<*>,
    val state42: MutableState<*>,
    val state43: State<*>,
    val state44: MutableState<*>,
    val state45: MutableState<*>,
    val state46: MutableState<*>,
    val state47: MutableState<*>,
    val state48: MutableState<*>,
    val state49: MutableState<*>,
    val state50: MutableState<*>,
    val state51: MutableState<*>,
    val state52: MutableState<*>,
    val state53: MutableState<*>,
    val state54: MutableState<*>,
    val state55: MutableState<*>,
    val state56: MutableState<*>,
    val state57: MutableState<*>,
    val state58: MutableState<*>,
    val state59: MutableState<*>,
    val state60: MutableState<*>,
    val state61: MutableState<*>,
    val flag62: Boolean,
    val state63: MutableState<*>
) : Function3<BoxScope, Composer, Int, Unit> {
    // The boxScope receiver goes after all the captured fields, not first. The argument order here
    // therefore differs from the receiver-first order of the Function3 signature, and it must
    // match homeScreenLambda48's parameter list exactly.
    override fun invoke(boxScope: BoxScope, composer: Composer, changed: Int) {
        homeScreenLambda48(scrollState, runtime, state2, state3, scope, state5, state6, state7, state8, state9, state10, prefs, flag12, callback13, state14, state15, state16, state17, state18, state19, state20, state21, flag22, state23, index24, text25, backdrop26, callback27, state28, state29, state30, state31, state32, state33, state34, state35, state36, state37, state38, state39, ref40, state41, state42, state43, state44, state45, state46, state47, state48, state49, state50, state51, state52, state53, state54, state55, state56, state57, state58, state59, state60, state61, flag62, state63, boxScope, composer, changed)
    }
}
