package com.garvibex.app.ui

// Default content type of the city list: no item has one.
internal object CityPickerNullKey : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
