/*
 * Holds four function values and a MutableState, so that they can be passed on as one Function2
 * that takes a Composer and a changed Int.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class JournalVoiceKtExternalSyntheticLambda39(
    val function0: Function0<*>,
    val function1: Function1<*, *>,
    val function12: Function1<*, *>,
    val function2: Function2<*, *, *>,
    val mutableState: MutableState<*>,
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, changed: Int): Any? {
        // Passes the held values on in field order, followed by the composer and the changed
        // value.
        return journalVoiceLambda39(function0, function1, function12, function2, mutableState, composer, changed)
    }
}
