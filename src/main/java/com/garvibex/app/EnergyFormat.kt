package com.garvibex.app

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** 能耗卡片的文字：kWh 数值、占比取整、上周日期段、车型名与周横轴标签。 */
object EnergyFormat {

    /** 一位小数；null、NaN、无穷显示为 "--"。 */
    fun kwh(v: Double?): String = v?.takeIf { it.isFinite() }?.let { "%.1f".format(Locale.CHINA, it) } ?: "--"

    /** 各份占比取整，合计 100（余数按小数部分从大到小补）；总量不为正时全为 0。 */
    fun percentInts(values: List<Double>): List<Int> {
        val total = values.filter { it > 0 }.sum()
        if (total <= 0.0) return values.map { 0 }
        val raw = values.map { if (it > 0) it / total * 100.0 else 0.0 }
        val out = raw.map { it.toInt() }.toMutableList()
        val left = 100 - out.sum()
        raw.indices.sortedByDescending { raw[it] - out[it] }.take(left).forEach { out[it]++ }
        return out
    }

    /** 上周一至上周日，如 "6.2 - 6.8"。 */
    fun lastWeekRange(now: Long = System.currentTimeMillis()): String {
        val cal = Calendar.getInstance(Locale.CHINA).apply {
            timeInMillis = now
            firstDayOfWeek = Calendar.MONDAY
            set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            add(Calendar.WEEK_OF_YEAR, -1)
        }
        val fmt = SimpleDateFormat("M.d", Locale.CHINA)
        val from = fmt.format(cal.time)
        cal.add(Calendar.DAY_OF_MONTH, 6)
        return "$from - ${fmt.format(cal.time)}"
    }

    /** 排行文案里的车型名，空时为「同款」。 */
    fun carModelName(carModel: String): String = carModel.trim().ifEmpty { "同款" }

    /** 周横轴标签：最近一周为「上周」，其余取周起始日 "M.d"（认不出日期时原样）。 */
    fun weekAxisLabel(weekStart: String, weekEnd: String?, isLast: Boolean): String {
        if (isLast) return "上周"
        val date = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(weekStart.take(10)) }.getOrNull()
            ?: return weekStart
        return SimpleDateFormat("M.d", Locale.CHINA).format(date)
    }
}
