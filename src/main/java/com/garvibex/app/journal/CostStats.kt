/*
 * Builds the cost figures for a car journal: totals for today, yesterday, this and last week,
 * month and year, a per-category split, a six-month series and a per-range daily average. `of` is
 * the entry point; it works out days owned from the goal's delivery progress or from the earliest
 * cost entry, then feeds windows from `weekStart`, `buildMonths` and `buildAverages`. All of these
 * use the same `today`, so every figure shares one reference date. `trendOf` and `byCategoryOf`
 * serve the per-range chart views, and `money`/`moneyFine` format amounts. Weeks start on Monday,
 * and every window is a start-inclusive, end-exclusive millisecond range.
 */
package com.garvibex.app.journal

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/** 费用统计：各时间粒度求和、月度趋势、单车日均成本（总花费 / 车主天数）。 */
object CostStats {

    /**
     * Number of monthly points `buildMonths` returns; the MONTH trend reuses it, so it also sets
     * that chart's length.
     */
    const val MONTHS = 6

    fun of(
        data: JournalData,
        goal: CarGoal?,
        today: LocalDate = JournalDates.today(),
    ): CostSummary {
        val totalCost = data.costTotal
        // 单车日均成本 = 总花费 / 已购车天数。
        // 优先用交车日；未设交车日时按最早一笔账单日期兜底，避免把所有支出
        // 误除到「1 天」上得到一个荒谬的日均。
        val daysOwned = goal?.let { GoalProgress.of(it, today).daysOwned }
        // Fallback counts both ends inclusively: an earliest entry nine days before today gives 9
        // + 1 = 10 days. `coerceAtLeast(1)` stops a future-dated entry from giving zero or a
        // negative count. With no goal and no costs the count is 1.
        val daysOwnedCount: Int =
            daysOwned ?: (data.costs.minOfOrNull { it.date }?.let {
                (ChronoUnit.DAYS.between(JournalDates.toLocalDate(it), today) + 1).toInt().coerceAtLeast(1)
            } ?: 1)
        // The fallback path is already at least 1; this guard covers a zero or negative
        // `daysOwned` from GoalProgress, returning 0.0 instead of dividing.
        val dailyAverage =
            if (daysOwnedCount > 0) totalCost / daysOwnedCount else 0.0

        val thisMonthKey = JournalDates.yearMonthKey(JournalDates.startOfDay(today))
        // Stepping to the 1st and back one day always lands in the previous month, so mid-March
        // gives February's key and January gives December of the prior year.
        val lastMonthKey = JournalDates.yearMonthKey(
            JournalDates.startOfDay(today.withDayOfMonth(1).minusDays(1))
        )
        val todayStart = JournalDates.startOfDay(today)
        val weekStart = weekStart(today)
        val monthly = buildMonths(data, today)
        val dayData = data.costBetween(todayStart, todayStart + DAY_MS)
        val weekData = data.costBetween(weekStart, weekStart + 7 * DAY_MS)
        val monthData = data.costOfMonth(thisMonthKey)
        val yearData = data.costOfYear(today.year)
        val daily = buildAverages(
            today = today,
            counts = CostRange.entries.associate { range ->
                val (fs, fe) = boundsOf(range, today)
                // Counts entries whose timestamp falls in each range's [start, end) window from
                // `boundsOf`.
                range to data.costs.count { it.date in fs until fe }
            },
            amounts = mapOf(
                CostRange.DAY to dayData,
                CostRange.WEEK to weekData,
                CostRange.MONTH to monthData,
                CostRange.YEAR to yearData,
                CostRange.ALL to totalCost,
            ),
            daysOwned = daysOwnedCount,
            ownedFromDelivery = daysOwned != null,
        )
        return CostSummary(
            total = totalCost,
            days = daysOwnedCount,
            perDay = dailyAverage,
            thisMonth = monthData,
            lastMonth = data.costOfMonth(lastMonthKey),
            thisYear = yearData,
            today = dayData,
            yesterday = data.costBetween(todayStart - DAY_MS, todayStart),
            thisWeek = weekData,
            lastWeek = data.costBetween(weekStart - 7 * DAY_MS, weekStart),
            lastYear = data.costOfYear(today.year - 1),
            entryCount = data.costs.size,
            byCategory = data.costByCategory(),
            months = monthly,
            daysFromDelivery = daysOwned != null,
            averages = daily,
        )
    }

    /**
     * 用日历时间做分母：「日」按当天笔数，「周」按本周一起算天数，
     * 「月」按本月已过天数，「年」按本年已过天数，「全部」按车主天数。
     */
    private fun buildAverages(
        today: LocalDate,
        counts: Map<CostRange, Int>,
        amounts: Map<CostRange, Double>,
        daysOwned: Int,
        ownedFromDelivery: Boolean,
    ): Map<CostRange, DailyAverage> {
        // Days elapsed in each period, including today: a Monday gives a week divisor of 1 and a
        // Sunday 7. A mid-month date such as the 15th gives a MONTH divisor of 15.
        val divisors = mapOf(
            CostRange.DAY to 1,
            CostRange.WEEK to
                (ChronoUnit.DAYS.between(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), today) + 1).toInt(),
            CostRange.MONTH to today.dayOfMonth,
            CostRange.YEAR to today.dayOfYear,
            CostRange.ALL to daysOwned,
        ).mapValues { it.value.coerceAtLeast(1) }
        return CostRange.entries.associate { range ->
            val total = amounts[range] ?: 0.0
            val average = when (range) {
                // DAY pairs the total with today's entry count rather than a day count, which
                // matches its per-entry label.
                CostRange.DAY -> DailyAverage(total, counts[range] ?: 0, "今日笔均")
                CostRange.ALL -> {
                    val days = divisors.getValue(range)
                    // The label says whether the day count comes from the delivery date or from
                    // the first bookkeeping entry.
                    DailyAverage(total, days, if (ownedFromDelivery) "日均（${days} 天）" else "日均（记账 ${days} 天）")
                }
                else -> {
                    val days = divisors.getValue(range)
                    DailyAverage(
                        total,
                        days,
                        when (range) {
                            CostRange.WEEK -> "本周日均（${days} 天）"
                            CostRange.MONTH -> "本月日均（${days} 天）"
                            CostRange.YEAR -> "今年日均（${days} 天）"
                            else -> "日均"
                        },
                    )
                }
            }
            range to average
        }
    }

    /** 本周的周一零点时间戳。 */
    private fun weekStart(today: LocalDate): Long =
        JournalDates.startOfDay(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))

    /**
     * One day in milliseconds; the day and week windows are built by adding multiples of it to a
     * start-of-day timestamp.
     */
    private const val DAY_MS = 86_400_000L

    /** 各范围的起始（含）与结束（不含）毫秒时间戳。 */
    fun boundsOf(range: CostRange, today: LocalDate = JournalDates.today()): Pair<Long, Long> {
        val todayStart = JournalDates.startOfDay(today)
        return when (range) {
            CostRange.DAY -> todayStart to todayStart + DAY_MS
            CostRange.WEEK -> {
                val start = weekStart(today)
                start to start + 7 * DAY_MS
            }
            CostRange.MONTH -> {
                // The end is the first of the next month, so month length comes from LocalDate and
                // needs no day arithmetic.
                val s = JournalDates.startOfDay(today.withDayOfMonth(1))
                s to JournalDates.startOfDay(today.withDayOfMonth(1).plusMonths(1))
            }
            CostRange.YEAR -> {
                val s = JournalDates.startOfDay(today.withDayOfYear(1))
                s to JournalDates.startOfDay(today.withDayOfYear(1).plusYears(1))
            }
            // ALL uses the full Long span so range filters accept every stored timestamp.
            CostRange.ALL -> Long.MIN_VALUE to Long.MAX_VALUE
        }
    }

    /** 指定范围内的分类分布。 */
    fun byCategoryOf(
        data: JournalData,
        range: CostRange,
        today: LocalDate = JournalDates.today(),
    ): List<Pair<CostCategory, Double>> {
        val (fs, fe) = boundsOf(range, today)
        val filtered = data.costs.filter { it.date in fs until fe }
        // An empty window returns early. Otherwise categories that sum to zero are dropped and the
        // rest are sorted from largest to smallest.
        if (filtered.isEmpty()) return emptyList()
        return CostCategory.entries
            .map { c -> c to filtered.filter { it.category == c }.sumOf { it.amount } }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
    }

    /** 最近 MONTHS 个月的费用，按时间升序（方便作图）。 */
    private fun buildMonths(data: JournalData, today: LocalDate): List<MonthPoint> {
        val current = YearMonth.from(today)
        // `back` runs from MONTHS − 1 down to 0, so the oldest month comes first and the current
        // month last.
        return (MONTHS - 1 downTo 0).map { back ->
            val ym = current.minusMonths(back.toLong())
            // Zero-padded year-month key, such as a four-digit year followed by a two-digit month,
            // passed to `costOfMonth`.
            val key = "%04d-%02d".format(Locale.CHINA, ym.year, ym.monthValue)
            MonthPoint(key = key, label = "${ym.monthValue}月", amount = data.costOfMonth(key))
        }
    }

    /** 按范围给出趋势数据点，升序，无数据的区间也保留（便于图表连续）。 */
    fun trendOf(
        data: JournalData,
        range: CostRange,
        today: LocalDate = JournalDates.today(),
    ): List<TrendPoint> = when (range) {
        CostRange.ALL, CostRange.YEAR -> {
            // YEAR yields five yearly points and ALL six, both ending at the current year, which
            // gets its own label.
            val years = if (range == CostRange.YEAR) 5 else 6
            (years - 1 downTo 0).map { back ->
                val y = today.year - back
                TrendPoint(y.toString(), if (back == 0) "今年" else y.toString(), data.costOfYear(y))
            }
        }
        CostRange.MONTH -> buildMonths(data, today).map {
            TrendPoint(it.key, it.label, it.amount)
        }
        CostRange.WEEK -> {
            // Eight weekly points, the current week and the seven before it. Each one starts on a
            // Monday, seven days apart.
            val cur = weekStart(today)
            (7 downTo 0).map { back ->
                val s = cur - back * 7 * DAY_MS
                val label = when {
                    back == 0 -> "本周"
                    back == 1 -> "上周"
                    // 用月/日标注那一周的周一
                    else -> JournalDates.shortLabel(s).replace("月", "/").replace("日", "")
                }
                // The key is "w" plus the week's start millis, which keeps it unique per week.
                TrendPoint("w$s", label, data.costBetween(s, s + 7 * DAY_MS))
            }
        }
        // Seven daily points ending today, oldest first.
        CostRange.DAY -> (6 downTo 0).map { back ->
            val d = today.minusDays(back.toLong())
            val s = JournalDates.startOfDay(d)
            TrendPoint(
                JournalDates.dayKey(d),
                dayLabel(d, today),
                data.costBetween(s, s + DAY_MS),
            )
        }
    }

    /**
     * Today and yesterday get word labels; any other date shows as month/day without zero padding.
     */
    fun dayLabel(date: LocalDate, today: LocalDate = JournalDates.today()): String = when (date) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        else -> "${date.monthValue}/${date.dayOfMonth}"
    }

    /** 显示金额：满一万用「万」，方便阅读。 */
    fun money(value: Double): String {
        // Negative, zero, NaN and infinite inputs all display as 0.
        val amount = if (!value.isFinite() || value <= 0) 0.0 else value
        return when {
            amount >= 10_000 -> {
                // 12,345 becomes 1.2345, formats as "1.23" and shows as "1.23万". 20,000 gives
                // "2.00", which trims to "2". Trailing zeros are cut first, then a bare trailing
                // dot.
                val w = amount / 10_000
                "%.2f".format(Locale.CHINA, w).trimEnd('0').trimEnd('.') + "万"
            }
            else -> "%,.2f".format(Locale.CHINA, amount).let {
                // Below ten thousand, grouping separators are kept and a whole amount loses ".00",
                // so 1234 shows as "1,234" while 1234.5 stays "1,234.50".
                if (it.endsWith(".00")) it.dropLast(3) else it
            }
        }
    }

    /** 精确金额（两位小数），用于显式展示「日均」等数值。 */
    fun moneyFine(value: Double): String {
        val amount = if (!value.isFinite() || value <= 0) 0.0 else value
        // Always two decimals and no grouping, so small averages are not rounded away.
        return "%.2f".format(Locale.CHINA, amount)
    }
}
