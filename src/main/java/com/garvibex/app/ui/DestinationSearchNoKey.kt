package com.garvibex.app.ui

/** items 的默认 contentType：对每一项都返回 null。 */
object DestinationSearchNoKey : (Any?) -> Nothing? {
    /**
     * A null content type puts every row in one shared reuse pool.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
