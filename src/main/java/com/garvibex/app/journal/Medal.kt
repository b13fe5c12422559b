/*
 * Holds one medal's fixed definition and judges it against a MedalStats snapshot. It answers three
 * questions: is it unlocked, how far along is it as a 0..1 ratio, and what gap text to show.
 * CATEGORY medals test membership in stats.categories. Every other metric reads a number through
 * MedalStats.value and compares it with threshold.
 */
package com.garvibex.app.journal

import kotlin.math.roundToInt

/**
 * 一枚纪念章的静态定义 + 用统计数据判定"解锁 / 差多少"的逻辑。
 *
 * threshold 的含义随 [metric] 变化：
 *  - DAYS / CITY / PROVINCE / COST_COUNT：threshold = 门槛值
 *  - DISTANCE / DAILY_KM：threshold = 公里
 *  - PROGRESS：threshold = 0..1 的比例
 *  - CATEGORY：threshold = 1，category = 该成就对应的记账类别（是否有该类花费即为解锁）
 */
data class Medal(
    val id: String,
    val group: MedalGroup,
    val metric: MedalMetric,
    val threshold: Double,
    val title: String,
    val desc: String,
    val glyph: MedalGlyph,
    val tier: MedalTier = MedalTier.BRONZE,
    /** 仅 [MedalMetric.CATEGORY] 成就使用：解锁所依赖的记账类别。 */
    val category: CostCategory? = null,
) {
    /**
     * A null stat, such as DISTANCE with no km, means locked. The 1e-4 tolerance lets float
     * rounding pass: a fraction of 0.29999 against 0.30 counts as unlocked.
     */
    fun unlocked(stats: MedalStats): Boolean {
        if (metric == MedalMetric.CATEGORY) return category != null && stats.categories.contains(category)
        return (stats.value(metric) ?: return false) + 1e-4 >= threshold
    }

    /** 进度比例 0..1；没有对应统计值时返回 null。 */
    fun ratio(stats: MedalStats): Float? =
        if (metric == MedalMetric.CATEGORY) {
            // CATEGORY has no partial progress, so a locked one returns null. Medals.next and
            // nextIn then skip it.
            if (unlocked(stats)) 1f else null
        } else {
            val v = stats.value(metric) ?: return null
            // The ratio is clamped: 3000 km against 5000 gives 0.6, and 6000 km gives 1.
            if (threshold <= 0.0) 1f else (v / threshold).toFloat().coerceIn(0f, 1f)
        }

    /** 未解锁时显示的"差多少"文案；已解锁返回 null。 */
    fun gapText(stats: MedalStats): String? {
        if (unlocked(stats)) return null
        return when (metric) {
            // Counted gaps never drop below 1. For example, 97 days against 100 shows 3.
            MedalMetric.DAYS -> "差 ${maxOf(1, threshold.roundToInt() - stats.days)} 天"
            // With no km data this returns a separate message instead of a number. kmText clamps
            // negative gaps to 0 and adds thousands separators.
            MedalMetric.DISTANCE -> "差 ${kmText((threshold - (stats.km ?: return "还没有里程数据")))} 公里"
            // The gap is in percentage points. For example, threshold 0.25 with fraction 0.183
            // gives round(6.7) = 7.
            MedalMetric.PROGRESS -> "差 ${maxOf(1, ((threshold - stats.fraction) * 100).roundToInt())}% 进度"
            MedalMetric.CITY -> "差 ${maxOf(1, threshold.roundToInt() - stats.cities)} 座城市"
            MedalMetric.PROVINCE -> "差 ${maxOf(1, threshold.roundToInt() - stats.provinces)} 个省份"
            MedalMetric.COST_COUNT -> "差 ${maxOf(1, threshold.roundToInt() - stats.costCount)} 笔记账"
            MedalMetric.DAILY_KM -> "单日差 ${kmText(threshold - stats.maxDailyKm)} 公里"
            MedalMetric.CATEGORY -> "还没有${category?.label ?: ""}花费"
        }
    }
}
