/*
 * Enumerates the statistics ranges, each carrying a tab label, a summary description and a
 * trend-chart title.
 */
package com.garvibex.app.journal

/**
 * 统计时间范围。每项带标签、总览说明和趋势图的标题。
 */
enum class CostRange(val label: String, val desc: String, val trendTitle: String) {
    DAY("今日", "今天的支出", "近 7 天"),
    WEEK("本周", "本周支出", "近 8 周"),
    MONTH("本月", "本月支出", "近 6 个月"),
    YEAR("今年", "今年支出", "近 5 年"),
    ALL("全部", "提车以来", "近 6 年"),
}
