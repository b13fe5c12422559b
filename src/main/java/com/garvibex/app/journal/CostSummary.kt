/*
 * Holds precomputed cost totals for each period, plus per-category and monthly breakdowns, and
 * answers lookups keyed by CostRange. amountOf, deltaOf and deltaLabel each map a range to that
 * period's own fields, so they stay aligned per range. averageOf prefers a precomputed
 * DailyAverage and otherwise divides the range's total by days.
 */
package com.garvibex.app.journal

/** 预计算好的费用汇总：各时间档位的累计支出、环比与日均。 */
data class CostSummary(
    /** 累计支出【估算】。 */
    val total: Double,
    val days: Int,
    /** 累计支出 ÷ 天数【估算】。 */
    val perDay: Double,
    val thisMonth: Double,
    val lastMonth: Double,
    val thisYear: Double,
    /** 今日累计支出【估算】。 */
    val today: Double,
    /** 昨日累计支出【估算】。 */
    val yesterday: Double,
    /** 本周累计支出【估算】。 */
    val thisWeek: Double,
    /** 上周累计支出【估算】。 */
    val lastWeek: Double,
    /** 去年整年累计支出【估算】。 */
    val lastYear: Double,
    /** 记了几笔，用来区分"真的零花费"和"账本还是空的"。 */
    val entryCount: Int,
    val byCategory: List<Pair<CostCategory, Double>>,
    /** 按月的支出【估算】。 */
    val months: List<MonthPoint>,
    /** 日均分母是否取自提车日；否则分母按记账天数计，日均说明里会注明"记账"。 */
    val daysFromDelivery: Boolean,
    /** 每个档位自带分母的日均【估算】，键为 CostRange。 */
    private val averages: Map<CostRange, DailyAverage>,
) {
    /**
     * Counts entries rather than money, so entries summing to 0.0 still make this false.
     */
    val empty: Boolean get() = entryCount == 0

    /** 月度环比变化【估算】；本月与上月都没有支出时为 null。 */
    val monthDelta: Double? get() = if (thisMonth <= 0.0 && lastMonth <= 0.0) null else thisMonth - lastMonth

    /** 按时间维度取【估算】累计支出。 */
    fun amountOf(range: CostRange): Double = when (range) {
        CostRange.DAY -> today
        CostRange.WEEK -> thisWeek
        CostRange.MONTH -> thisMonth
        CostRange.YEAR -> thisYear
        CostRange.ALL -> total
    }

    /** 该维度自身的环比【估算】；两段都没有支出时返回 null；
     *  CostRange.ALL 没有可比的上一段，返回 null。 */
    fun deltaOf(range: CostRange): Double? = when (range) {
        // Each period follows the same null rule; today 0 and yesterday 50 gives -50.
        CostRange.DAY -> if (today <= 0.0 && yesterday <= 0.0) null else today - yesterday
        CostRange.WEEK -> if (thisWeek <= 0.0 && lastWeek <= 0.0) null else thisWeek - lastWeek
        CostRange.MONTH -> monthDelta
        CostRange.YEAR -> if (thisYear <= 0.0 && lastYear <= 0.0) null else thisYear - lastYear
        CostRange.ALL -> null
    }

    /** 环比的对照说明文案，与 [deltaOf] 同源。 */
    fun deltaLabel(range: CostRange): String = when (range) {
        CostRange.DAY -> "较昨日"
        CostRange.WEEK -> "较上周"
        CostRange.MONTH -> "较上月"
        CostRange.YEAR -> "较去年"
        // deltaOf(ALL) is always null, so this label has no number behind it.
        CostRange.ALL -> "较上期"
    }

    /** 按维度取日均【估算】；没有预算好的档位时，用该档位总额除以 [days]。 */
    fun averageOf(range: CostRange): DailyAverage = averages[range] ?: DailyAverage(
        amount = amountOf(range),
        divisor = days,
        label = if (daysFromDelivery) "日均（$days" + " 天）" else "日均（记账 $days" + " 天）",
    )
}
