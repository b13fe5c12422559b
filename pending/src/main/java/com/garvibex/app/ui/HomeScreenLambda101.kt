/*
 * Packages sixteen captured values as a no-argument function; calling it runs homeScreenLambda101
 * with them and returns that result as Any.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class HomeScreenLambda101(
    val flag: Boolean,
    val index: Int,
    val count: Int,
    val scope: CoroutineScope,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val runtime: AppRuntime,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val state11: MutableState<*>,
    val state12: MutableState<*>,
    val ref: Ref.LongRef,
    val state14: MutableState<*>,
    val state15: MutableState<*>
) : Function0<Any> {
    /**
     * Arguments go by position only, and many share the type MutableState<*>, so swapping two of
     * them still compiles but hands the wrong holder to homeScreenLambda101.
     */
    override fun invoke(): Any = homeScreenLambda101(flag, index, count, scope, state4, state5, state6, runtime, state8, state9, state10, state11, state12, ref, state14, state15)
}
