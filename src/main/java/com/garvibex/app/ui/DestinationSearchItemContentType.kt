/*
 * Adapts a per-item contentType function to the index-based form that a lazy list asks for.
 */
package com.garvibex.app.ui

import com.garvibex.app.AmapPoi

/**
 * 按下标取出结果项，交给 [contentType] 算出它的内容类型。
 */
class DestinationSearchItemContentType(
    private val contentType: (AmapPoi) -> Any?,
    private val results: List<AmapPoi>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(results[index])
    }
}
