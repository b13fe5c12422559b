/*
 * Turns a per-item key function into an index lookup over results.
 */
package com.garvibex.app.ui

import com.garvibex.app.AmapPoi

class DestinationSearchItemKey(
    private val key: (AmapPoi) -> Any,
    private val results: List<AmapPoi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(results.get(index))
    }
}
