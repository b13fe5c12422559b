/*
 * Bundles a cost's category, amount, Long date, note and explicit-date flag.
 */
package com.garvibex.app.journal

data class ParsedCost(
    val category: CostCategory,
    val amount: Double,
    val date: Long,
    val note: String,
    val hasExplicitDate: Boolean,
)
