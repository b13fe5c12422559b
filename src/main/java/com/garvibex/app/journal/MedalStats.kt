/*
 * A snapshot of the counters that medals are judged against. It provides a numeric lookup per
 * metric and a factory that fills it from journal data.
 */
package com.garvibex.app.journal

/** 解锁判定所需的全部统计。 */
data class MedalStats(
    val days: Int = 0,
    val fraction: Float = 0f,
    val km: Double? = null,
    val cities: Int = 0,
    val provinces: Int = 0,
    val costCount: Int = 0,
    val maxDailyKm: Double = 0.0,
    /** 出现过的记账类别集合，供 [MedalMetric.CATEGORY] 成就判定使用。 */
    val categories: Set<CostCategory> = emptySet(),
) {
    /**
     * Returns the number compared with a threshold. Null means no value: unlocked treats it as
     * locked and ratio as no progress.
     */
    fun value(metric: MedalMetric): Double? = when (metric) {
        MedalMetric.DAYS -> days.toDouble()
        MedalMetric.DISTANCE -> km
        MedalMetric.PROGRESS -> fraction.toDouble()
        MedalMetric.CITY -> cities.toDouble()
        MedalMetric.PROVINCE -> provinces.toDouble()
        MedalMetric.COST_COUNT -> costCount.toDouble()
        MedalMetric.DAILY_KM -> maxDailyKm
        MedalMetric.CATEGORY -> null // 走单独的 categories 集合，不用数值门槛
    }

    companion object {
        /**
         * Every medal built in Medals is locked against these defaults, since all thresholds are
         * positive and km is null.
         */
        val EMPTY = MedalStats()

        /**
         * Without data, only days, fraction and km are set, so city, province, cost, daily and
         * category medals stay locked. maxDailyKm falls back to 0.0 when dailyKm is empty. The set
         * collapses repeated categories.
         */
        fun of(data: JournalData?, days: Int, fraction: Float, km: Double?): MedalStats =
            if (data == null) MedalStats(days, fraction, km)
            else MedalStats(
                days = days,
                fraction = fraction,
                km = km,
                cities = data.cityCount,
                provinces = data.provinceCount,
                costCount = data.costs.size,
                maxDailyKm = data.dailyKm.values.maxOrNull() ?: 0.0,
                categories = data.costs.map { it.category }.toSet(),
            )
    }
}
