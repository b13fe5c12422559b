/*
 * Prompts for PIN setup only on a fresh login when no PIN is saved.
 */
package com.garvibex.app

internal object PostLoginPinSetupPolicy {
    fun shouldPromptPinSetup(isNewLogin: Boolean, pinSaved: Boolean): Boolean =
        isNewLogin && !pinSaved
}
