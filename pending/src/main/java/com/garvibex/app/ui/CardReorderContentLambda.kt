/*
 * Packs sixteen values fixed at construction into an object that can be called as a two-argument
 * function. Each call passes those values, in declaration order, together with the incoming
 * composer and Int to cardReorderContent. It returns that result unchanged and keeps no other
 * state.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Forwards its captured arguments, the composer and the change flags to [cardReorderContent].
class CardReorderContentLambda(
    val items: List<*>,
    val enabled: Boolean,
    val onReorder: (Any?) -> Any?,
    val onLongPress: (Any?) -> Any?,
    val onDragStateChanged: ScrollState,
    val canDragItem: List<*>?,
    val canDragAcrossItem: (Any?) -> Any?,
    val placeholder: Modifier,
    val dragAxis: Float,
    val groups: Boolean,
    val cards: (Any?, Any?, Any?, Any?) -> Unit,
    val tile: (Any?) -> Unit,
    val onItemMove: (Any?, Any?, Any?) -> Unit,
    val i: Int,
    val canDragOver: Int,
    val count: Int
) : Function2<Any?, Int, Any?> {
    public override operator fun invoke(p1: Any?, p2: Int): Any? {
        // The first argument is cast to Composer, so a null or non-Composer value throws before
        // cardReorderContent runs; the Int goes through untouched.
        return cardReorderContent(
            items,
            enabled,
            onReorder,
            onLongPress,
            onDragStateChanged,
            canDragItem,
            canDragAcrossItem,
            placeholder,
            dragAxis,
            groups,
            cards,
            tile,
            onItemMove,
            i,
            canDragOver,
            count,
            p1 as Composer,
            p2
        )
    }
}
