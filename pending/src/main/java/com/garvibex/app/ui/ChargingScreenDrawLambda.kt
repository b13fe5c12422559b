/*
 * Keeps five numbers fixed from construction and, called with one argument, returns whatever
 * chargingScreenDraw yields for them and that scope.
 */
package com.garvibex.app.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

// Forwards its captured values and the DrawScope to [chargingScreenDraw].
class ChargingScreenDrawLambda(
    val width: Float,
    val cards: Long,
    val canDragAcrossItem: Float,
    val placeholder: Long,
    val dragAxis: Long
) : Function1<Any?, Any?> {
    public override operator fun invoke(p1: Any?): Any? {
        // A null or non-DrawScope argument makes the cast throw.
        return chargingScreenDraw(width, cards, canDragAcrossItem, placeholder, dragAxis, p1 as DrawScope)
    }
}
