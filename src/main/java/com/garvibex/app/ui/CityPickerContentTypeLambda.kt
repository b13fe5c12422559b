package com.garvibex.app.ui

import com.garvibex.app.journal.City

// Content type of the city at the given list index.
internal class CityPickerContentTypeLambda(
    private val contentType: (City) -> Any?,
    private val items: List<City>
) : Function1<Int, Any?> {
    /**
     * Same index rule as the key lambda; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
