/*
 * Pairs a string key and display label with a numeric amount.
 */
package com.garvibex.app.journal

data class MonthPoint(val key: String, val label: String, val amount: Double)
