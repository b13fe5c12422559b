/*
 * Builds weekly trip figures from daily mileage: a checked total with display text, a fixed-length
 * bar series scaled to the tallest bar, and per-day labels. Readings that are not finite, are
 * negative or are above 5,000 km are left out of the total and count as zero in the bars.
 */
package com.garvibex.app

import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToLong

object WeeklyTripStats {
    const val BARS = 7
    private const val MAX_DAY_KM = 5_000.0
    private const val MAX_TOTAL_KM = 35_000.0

    /**
     * Returns null when no reading passes the check or when the sum is over 35,000 km; for
     * example, [-1, 20.4, 30.06] gives 50.46.
     */
    fun totalKm(recentDays: List<DailyMileage>): Double? {
        val valid = recentDays.filter { value ->
            value.km.isFinite() && value.km in 0.0..MAX_DAY_KM
        }
        return valid
            .takeIf { it.isNotEmpty() }
            ?.sumOf { it.km }
            ?.takeIf { it <= MAX_TOTAL_KM }
    }

    fun totalText(recentDays: List<DailyMileage>): String? {
        val km = totalKm(recentDays) ?: return null
        // Rounds to one decimal: 1234.96 becomes 1235.0 and prints as "1,235", while 12.34 prints
        // as "12.3".
        val rounded = (km * 10.0).roundToLong() / 10.0
        return if (rounded == floor(rounded)) {
            String.format(Locale.CHINA, "%,d", rounded.toLong())
        } else {
            String.format(Locale.CHINA, "%,.1f", rounded)
        }
    }

    fun values(recentDays: List<DailyMileage>, bars: Int = BARS): List<Double> {
        if (bars <= 0) return emptyList()
        val visible = recentDays
            .takeLast(bars)
            .map { day ->
                day.km.takeIf { value ->
                    value.isFinite() && value in 0.0..MAX_DAY_KM
                } ?: 0.0
            }
        // Pad the front with empty days so the result always has `bars` entries.
        val blankCount = (bars - visible.size).coerceAtLeast(0)
        return List(blankCount) { 0.0 } + visible.takeLast(bars)
    }

    fun series(recentDays: List<DailyMileage>, bars: Int = BARS): List<Float> {
        val kilometres = values(recentDays, bars)
        val maximum = kilometres.maxOrNull() ?: 0.0
        // An empty or all-zero week gives flat zero bars instead of dividing by zero.
        if (maximum <= 0.0) return List(bars) { 0f }
        // Each bar is scaled against the week's largest day, so [2, 4] becomes [0.5, 1.0].
        return kilometres.map { value -> (value / maximum).toFloat().coerceIn(0f, 1f) }
    }

    fun dayText(km: Double): String {
        val rounded = (km.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0)
            .let { (it * 10.0).roundToLong() / 10.0 }
        // Whole numbers and values of 10 or more print with no decimals, so 12.4 shows as "12" but
        // 9.4 shows as "9.4".
        return if (rounded == floor(rounded) || rounded >= 10.0) {
            String.format(Locale.CHINA, "%,.0f", rounded)
        } else {
            String.format(Locale.CHINA, "%.1f", rounded)
        }
    }
}
