/*
 * Converts charging and preheat schedule values between vehicle data and app display: it parses
 * and formats HH:mm times, builds Chinese labels for day sets and time ranges, snaps the
 * charge-limit SOC to 5% steps from 80 to 100, and maps SOC to a 0..1 fraction and back. Days
 * inside the app run 1-7 with 7 as Sunday. summaryText joins daysLabel and rangeText.
 * parsePreheatState reads a JSON payload through daysFrom161 and timeOfDay, then hands the day set
 * to ChargePlanCyclesHelper.toVehicleMask.
 */
package com.garvibex.app

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object ChargeSchedule {
    const val MIN_LIMIT_SOC = 80
    const val MAX_LIMIT_SOC = 100
    const val BEST_LIMIT_SOC = 90
    const val SOC_STEP = 5

    /**
     * Yields 80, 85, 90, 95, 100.
     */
    val LIMIT_STEPS: List<Int> = (MIN_LIMIT_SOC..MAX_LIMIT_SOC step SOC_STEP).toList()

    val ALL_DAYS = (1..7).toSet()

    // 1-6 为周一至周六，7 为周日；顺序从周日开始。
    val WEEKDAY_ORDER = listOf(7, 1, 2, 3, 4, 5, 6)

    /**
     * Used with find, not a full match, so "07:00:30" yields its first "07:00" and the seconds are
     * ignored.
     */
    private val TIME_REGEX = Regex("(\\d{1,2}):(\\d{2})")

    fun parseTime(text: String?): Pair<Int, Int>? {
        val match = TIME_REGEX.find(text?.trim().orEmpty()) ?: return null
        val hour = match.groupValues[1].toIntOrNull() ?: return null
        val minute = match.groupValues[2].toIntOrNull() ?: return null
        // Out-of-range values return null rather than being clamped; for example, "24:00" gives
        // null.
        if (hour !in 0..23 || minute !in 0..59) return null
        return hour to minute
    }

    fun formatTime(hour: Int, minute: Int): String =
        String.format(Locale.US, "%02d:%02d", hour.coerceIn(0, 23), minute.coerceIn(0, 59))

    /** 结束时间不晚于开始时间即为跨夜（如 22:00-07:00）。 */
    fun isOvernight(start: String?, end: String?): Boolean {
        val s = parseTime(start) ?: return false
        val e = parseTime(end) ?: return false
        // Compares minutes of the day: 22:00 is 1320 and 07:00 is 420, and 420 <= 1320, so the
        // range is overnight. Equal times also count as overnight.
        return e.first * 60 + e.second <= s.first * 60 + s.second
    }

    fun rangeText(start: String?, end: String?): String {
        // An unparseable end shows "--:--". isOvernight is then false, so the plain "-" joins the
        // two ends.
        val s = parseTime(start)?.let { formatTime(it.first, it.second) } ?: "--:--"
        val e = parseTime(end)?.let { formatTime(it.first, it.second) } ?: "--:--"
        val tail = if (isOvernight(start, end)) "-次日" else "-"
        return "$s$tail$e"
    }

    fun weekdayShort(day: Int): String = when (day) {
        1 -> "一"
        2 -> "二"
        3 -> "三"
        4 -> "四"
        5 -> "五"
        6 -> "六"
        else -> "日"
    }

    fun daysLabel(days: Set<Int>): String {
        val effective = if (days.isEmpty()) ALL_DAYS else days
        // Set equality ignores order. {1, 3} falls through to "周一、周三".
        return when (effective) {
            ALL_DAYS -> "每天"
            setOf(1, 2, 3, 4, 5) -> "工作日"
            setOf(6, 7) -> "周末"
            else -> effective.sorted().joinToString("、") { "周${weekdayShort(it)}" }
        }
    }

    fun summaryText(start: String?, end: String?, days: Set<Int>): String =
        "${daysLabel(days)} ${rangeText(start, end)}"

    /** 把限位 SOC 限制在 80-100 并取整到最近的 5% 步长（80、85、90、95、100）。 */
    fun sanitizeSoc(value: Int): Int {
        val clamped = value.coerceIn(MIN_LIMIT_SOC, MAX_LIMIT_SOC)
        // Adding 2 before the integer division rounds to the nearest step: 87 becomes 89/5*5 = 85,
        // and 88 becomes 90. The outer coerce keeps 102 at 100.
        return ((clamped + 2) / SOC_STEP * SOC_STEP).coerceIn(MIN_LIMIT_SOC, MAX_LIMIT_SOC)
    }

    /**
     * For example, 90 gives 10/20 = 0.5.
     */
    fun socToFraction(soc: Int): Float =
        ((sanitizeSoc(soc) - MIN_LIMIT_SOC).toFloat() / (MAX_LIMIT_SOC - MIN_LIMIT_SOC)).coerceIn(0f, 1f)

    fun fractionToSoc(fraction: Float): Int =
        sanitizeSoc((fraction.coerceIn(0f, 1f) * (MAX_LIMIT_SOC - MIN_LIMIT_SOC)).toInt() + MIN_LIMIT_SOC)

    /** 车端 days 列（0-6，0 表示周日）转为 1-7；为空或无有效值时视为每天。 */
    fun daysFrom161(array: JSONArray?): Set<Int> {
        if (array == null || array.length() == 0) return ALL_DAYS
        // Non-numeric entries become -1 and are filtered out, so [0, 6, 9] gives {7, 6}.
        val set = (0 until array.length()).map { array.optInt(it, -1) }
            .filter { it in 0..6 }
            .map { if (it == 0) 7 else it }
            .toSet()
        return if (set.isEmpty()) ALL_DAYS else set
    }

    /** "07:00"（或带秒）-> 标准化的 HH:mm，非法则 null。 */
    fun timeOfDay(text: String?): String? {
        val match = TIME_REGEX.find(text?.trim().orEmpty()) ?: return null
        val hour = match.groupValues[1].toIntOrNull() ?: return null
        val minute = match.groupValues[2].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null
        // Same checks as parseTime, but returns a zero-padded string: "7:05:00" gives "07:05".
        return formatTime(hour, minute)
    }

    fun parsePreheatState(payload: Any?): ScheduledPreheatState? {
        if (payload == null || payload == JSONObject.NULL) return null
        // Non-JSONObject payloads such as strings are stringified and parsed as JSON.
        val text = when (payload) {
            is JSONObject -> payload.toString()
            is JSONArray -> return null
            else -> payload.toString()
        }.trim()
        if (text.isBlank()) return null
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val controls = obj.optJSONArray("controls") ?: return null
        // An empty controls array means a disabled state with no time or mask.
        if (controls.length() == 0) return ScheduledPreheatState(false, null, null)
        // Only the first control is read.
        val control = controls.optJSONObject(0) ?: return ScheduledPreheatState(false, null, null)
        val days = daysFrom161(control.optJSONArray("days"))
        return ScheduledPreheatState(
            control.optString("on") != "0",
            timeOfDay(control.optString("start_time")),
            ChargePlanCyclesHelper.toVehicleMask(days)
        )
    }
}
