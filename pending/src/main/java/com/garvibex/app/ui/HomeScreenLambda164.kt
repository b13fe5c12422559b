/*
 * Captures two strings, an AppColors value and two callbacks, and forwards them with the Composer
 * and changed flags to homeScreenLambda164.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composer

class HomeScreenLambda164(
    val text0: String,
    val colors: AppColors,
    val text2: String,
    val callback3: () -> Any?,
    val callback4: () -> Any?
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        homeScreenLambda164(text0, colors, text2, callback3, callback4, composer, changed)
    }
}
