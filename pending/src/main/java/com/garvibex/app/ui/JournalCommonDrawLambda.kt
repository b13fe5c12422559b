/*
 * Wraps a five-value draw routine as a plain DrawScope -> Unit function object, so it can go
 * wherever a draw callback is expected.
 */
package com.garvibex.app.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

// Draw callback that forwards its captured values to journalCommonDraw.
internal class JournalCommonDrawLambda(
    private val value: Float,
    private val colors: AppColors,
    private val amount: Double,
    private val first: List<Pair<String, Float>>,
    private val second: List<Pair<String, Float>>
) : Function1<DrawScope, Unit> {
    /**
     * Every call draws from the same captured values, since all of them are vals; only the scope
     * differs between calls.
     */
    override fun invoke(scope: DrawScope) {
        journalCommonDraw(value, colors, amount, first, second, scope)
    }
}
