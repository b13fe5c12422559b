/*
 * Captures twelve values, among them three single-argument and four no-argument callbacks, and on
 * each call passes them with the caller's Composer and changed flags to homeScreenLambda119.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composer
import com.garvibex.app.QuickSwitchPrefs

class HomeScreenLambda119(
    val runtime: AppRuntime,
    val callback1: () -> Any?,
    val callback2: () -> Any?,
    val callback3: () -> Any?,
    val callback4: () -> Any?,
    val prefs: QuickSwitchPrefs,
    val flag: Boolean,
    val callback7: (Any?) -> Any?,
    val callback8: (Any?) -> Any?,
    val callback9: (Any?) -> Any?,
    val index10: Int,
    val index11: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // index10 and index11 are both Int, so swapping them still compiles.
        homeScreenLambda119(runtime, callback1, callback2, callback3, callback4, prefs, flag, callback7, callback8, callback9, index10, index11, composer, changed)
    }
}
