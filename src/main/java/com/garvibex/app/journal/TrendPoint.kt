/*
 * One point of a trend series: a key, a display label and an amount.
 */
package com.garvibex.app.journal

data class TrendPoint(val key: String, val label: String, val amount: Double)
