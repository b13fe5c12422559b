/*
 * Rank summary with average, percent text and weekly points, and hasAny ignores rankPercent.
 */
package com.garvibex.app

data class WeeklyEnergyRank(
    val averageEc: Double? = null,
    val rankPercent: String? = null,
    val weeks: List<WeeklyEnergyPoint> = emptyList(),
) {
    val hasAny: Boolean
        get() = averageEc != null || weeks.isNotEmpty()
}
