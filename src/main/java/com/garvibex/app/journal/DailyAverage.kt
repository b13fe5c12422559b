/*
 * Pairs a period's spending with its day count and caption, and value divides them.
 */
package com.garvibex.app.journal

/**
 * 「日均支出」【估算】——总额与它的分母是同一个档位。
 */
data class DailyAverage(
    /** 分子：与同档位总额同一笔数。 */
    val amount: Double,
    /** 分母（自然日）。 */
    val divisor: Int,
    /** 分母从哪算起的说明，直接成卡片小注。 */
    val label: String,
) {
    val value: Double get() = if (divisor > 0) amount / divisor else 0.0
}
