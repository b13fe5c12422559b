/*
 * Wraps nine captured values as a function of a Composer and an Int, and forwards them in
 * declaration order to homeScreenLambda118.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composer
import com.garvibex.app.QuickSwitchPrefs

class HomeScreenLambda118(
    val runtime: AppRuntime,
    val callback1: (Any?) -> Any?,
    val callback2: (Any?) -> Any?,
    val callback3: (Any?) -> Any?,
    val callback4: () -> Any?,
    val prefs: QuickSwitchPrefs,
    val flag: Boolean,
    val callback7: () -> Any?,
    val callback8: () -> Any?
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The composer and changed arguments come from the caller on each call and go after the
        // captured fields.
        homeScreenLambda118(runtime, callback1, callback2, callback3, callback4, prefs, flag, callback7, callback8, composer, changed)
    }
}
