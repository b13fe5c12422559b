/*
 * Packs sixteen values fixed at construction (a car status, a ChargeCenterDraft, flags, an
 * optional string, callbacks and two Ints) into an object callable as a two-argument function.
 * Each call hands them, in declaration order, plus the incoming composer and Int to
 * chargingScreenContent and returns its result.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composer
import com.garvibex.app.ChargeCenterDraft

// Forwards its captured arguments, the composer and the change flags to [chargingScreenContent].
class ChargingScreenContentLambda(
    val status: CarStatus,
    val canDragAcrossItem: ChargeCenterDraft,
    val onDrag: (Any?) -> Any?,
    val groups: Boolean,
    val tile: Boolean,
    val cards: Boolean,
    val placeholder: Boolean,
    val dragAxis: String?,
    val onItemMove: (Any?) -> Any?,
    val onLongPress: () -> Any?,
    val onDragStateChanged: () -> Any?,
    val canDragItem: () -> Any?,
    val onReorder: () -> Any?,
    val onAction: () -> Any?,
    val enabled: Int,
    val items: Int
) : Function2<Any?, Int, Any?> {
    public override operator fun invoke(p1: Any?, p2: Int): Any? {
        // A null or non-Composer first argument makes the cast throw before chargingScreenContent
        // is reached.
        return chargingScreenContent(
            status,
            canDragAcrossItem,
            onDrag,
            groups,
            tile,
            cards,
            placeholder,
            dragAxis,
            onItemMove,
            onLongPress,
            onDragStateChanged,
            canDragItem,
            onReorder,
            onAction,
            enabled,
            items,
            p1 as Composer,
            p2
        )
    }
}
