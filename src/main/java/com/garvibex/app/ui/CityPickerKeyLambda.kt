package com.garvibex.app.ui

import com.garvibex.app.journal.City

// Key of the city at the given list index.
internal class CityPickerKeyLambda(
    private val key: (City) -> Object,
    private val items: List<City>
) : Function1<Int, Object> {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Object = key(items[index])
}
