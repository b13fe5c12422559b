package com.garvibex.app.ui

import kotlinx.coroutines.flow.FlowCollector

// Once the wheel is no longer scrolling, reports the centered item if it differs
// from the current selection.
internal class WheelColumnCollector<T>(
    private val items: List<Int>,
    private val selected: Int,
    private val onSelect: (Int) -> Unit
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        // first is the scrolling flag and second is the centered item's index.
        val (animating, centered) = value
        if (!animating) {
            // An out-of-range index is ignored.
            val v = items.getOrNull(centered) ?: return
            // Only a changed value is reported, so settling on the current selection triggers
            // nothing.
            if (v != selected) onSelect(v)
        }
    }
}
