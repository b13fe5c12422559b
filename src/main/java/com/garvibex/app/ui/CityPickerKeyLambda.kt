package com.garvibex.app.ui

import com.garvibex.app.journal.City

// Key of the city at the given list index.
internal class CityPickerKeyLambda(
    private val key: (City) -> Any,
    private val items: List<City>
) : Function1<Int, Any> {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
