/*
 * Turns a map of day keys to kilometres into an oldest-first series of KmPoint buckets that ends
 * at today's day, week, month or year. Entries whose key does not parse, or whose value is
 * negative or non-finite, are dropped, each bucket sums a half-open date span, and the helpers
 * summarise the resulting list.
 */
package com.garvibex.app.journal

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * 把"逐日公里"按 [KmRange] 归成连续时间桶。
 * 日=14天 / 周=8周 / 月=12月 / 年=从最早年到今年（≥3年，≤30年）。逐日无 record 补 0，
 * 让最新一格总是「今天」。
 */
object MileageSeries {
    const val DAYS = 14
    const val WEEKS = 8
    const val MONTHS = 12
    const val MIN_YEARS = 3
    private const val MAX_YEARS = 30

    fun of(daily: Map<String, Double>, range: KmRange, today: LocalDate = JournalDates.today()): List<KmPoint> {
        data class DayKm(val date: LocalDate, val km: Double)

        val records = daily.mapNotNull { (key, km) ->
            val d = JournalDates.parseDayKey(key) ?: return@mapNotNull null
            if (!km.isFinite() || km < 0) null else DayKm(d, km)
        }
        // The span includes from and excludes toExclusive, so a record dated toExclusive counts in
        // the next bucket; each call scans every record.
        fun sumBetween(from: LocalDate, toExclusive: LocalDate): Double =
            records.filter { !it.date.isBefore(from) && it.date.isBefore(toExclusive) }
                .sumOf { it.km }

        return when (range) {
            // back runs from 13 down to 0, so the last point is today and days without a record
            // still appear as 0.
            KmRange.DAY -> (DAYS - 1 downTo 0).map { back ->
                val day = today.minusDays(back.toLong())
                KmPoint(JournalDates.dayKey(day), CostStats.dayLabel(day, today), sumBetween(day, day.plusDays(1)))
            }

            KmRange.WEEK -> {
                // If today is a Wednesday, this gives the Monday two days earlier; back = 7 then
                // starts seven weeks before that Monday.
                val startThisWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                (WEEKS - 1 downTo 0).map { back ->
                    val wStart = startThisWeek.minusWeeks(back.toLong())
                    val label = when (back) {
                        0 -> "本周"
                        1 -> "上周"
                        else -> "${wStart.monthValue}/${wStart.dayOfMonth}"
                    }
                    // The w prefix keeps a week key distinct from the plain day key of its Monday.
                    KmPoint("w${JournalDates.dayKey(wStart)}", label, sumBetween(wStart, wStart.plusWeeks(1)))
                }
            }

            KmRange.MONTH -> {
                val first = today.withDayOfMonth(1)
                (MONTHS - 1 downTo 0).map { back ->
                    val m = first.minusMonths(back.toLong())
                    val label = "${m.monthValue}月"
                    KmPoint(
                        JournalDates.yearMonthKey(JournalDates.startOfDay(m)),
                        label,
                        sumBetween(m, m.plusMonths(1)),
                    )
                }
            }

            KmRange.YEAR -> {
                val earliestYear = records.minOfOrNull { it.date.year } ?: today.year
                // Records only from this year give 1, raised to 3; a record 40 years back gives
                // 41, capped at 30, so its kilometres fall in no bucket.
                val years = (today.year - earliestYear + 1).coerceAtLeast(MIN_YEARS)
                    .coerceAtMost(MAX_YEARS)
                (years - 1 downTo 0).map { back ->
                    val y = today.year - back
                    val yStart = LocalDate.of(y, 1, 1)
                    KmPoint("y$y", "$y", sumBetween(yStart, yStart.plusYears(1)))
                }
            }
        }
    }

    fun total(points: List<KmPoint>): Double = points.sumOf { it.km }
    fun average(points: List<KmPoint>): Double = if (points.isEmpty()) 0.0 else total(points) / points.size
    /**
     * Zero buckets are removed first, so an all-zero or empty series gives null.
     */
    fun peak(points: List<KmPoint>): KmPoint? = points.filter { it.km > 0 }.maxByOrNull { it.km }
    fun hasData(points: List<KmPoint>): Boolean = points.any { it.km > 0 }
}
