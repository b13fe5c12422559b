/*
 * Stores every sample as one JSON array string in preferences and rebuilds the list on each read,
 * so record, refuels and segments all re-read storage. Refuel detection is left to
 * FuelCycle.refuels. segments then pairs consecutive refuels into the distance driven and the fuel
 * used between them.
 */
package com.garvibex.app.geely

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 油量采样日志：每次刷新车况记一笔（时间、剩余升数、油量%、总里程），
 * 加油点与两次加油之间的油耗都由它推出。存在 SharedPreferences 的 fuel_log。
 */
class FuelLogStore(context: Context) {

    /**
     * Stored under the short keys t, l, p and o. t is whatever timestamp the caller passes to
     * record.
     */
    data class Sample(val t: Long, val liters: Double, val percent: Double?, val odo: Double?)

    /** 一次加油：加油前、加油后的相邻两笔样本。 */
    data class Refuel(val before: Sample, val after: Sample)

    /** 上一次加油到这一次加油之间开的里程与用掉的油；endTime 是这次加完油的时间。 */
    data class Segment(val endTime: Long, val km: Double, val usedLiters: Double) {
        /**
         * Null for 1 km or less, or when no fuel was used. Example: 6 L over 120 km gives 6 / 120
         * * 100 = 5.0.
         */
        val per100: Double? get() = if (km > 1.0 && usedLiters > 0.0) usedLiters / km * 100.0 else null
    }

    private val prefs = context.applicationContext.getSharedPreferences("fuel_log", Context.MODE_PRIVATE)

    /** 记一笔；没有升数不记，与上一笔升数、里程都相同也不记。最多留最近 LIMIT 笔。 */
    fun record(t: Long, liters: Double?, odo: Double?, percent: Double?) {
        if (liters == null) return
        val list = samples()
        val last = list.lastOrNull()
        // Both comparisons are exact Double equality, so a reading that differs only in percent or
        // time is dropped.
        if (last != null && last.liters == liters && last.odo == odo) return
        val arr = JSONArray()
        (list + Sample(t, liters, percent, odo)).takeLast(LIMIT).forEach {
            arr.put(JSONObject().put("t", it.t).put("l", it.liters).putOpt("p", it.percent).putOpt("o", it.odo))
        }
        // The whole array is rewritten each time, and takeLast keeps only the newest 2000 entries.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /** 按记录先后。 */
    fun samples(): List<Sample> = runCatching {
        // Corrupt stored JSON makes the whole read fall back to an empty list through
        // getOrDefault.
        val arr = JSONArray(prefs.getString(KEY, "[]") ?: "[]")
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // optDouble returns NaN for a missing p or o, which is turned into null here.
            Sample(o.optLong("t"), o.optDouble("l"), o.optDouble("p").takeUnless { it.isNaN() }, o.optDouble("o").takeUnless { it.isNaN() })
        }
    }.getOrDefault(emptyList())

    fun refuels(): List<Refuel> = FuelCycle.refuels(samples())

    /** 相邻两次加油之间的一段；缺里程的跳过。 */
    fun segments(): List<Segment> = refuels().zipWithNext().mapNotNull { (a, b) ->
        val start = a.after.odo ?: return@mapNotNull null
        val end = b.before.odo ?: return@mapNotNull null
        // Fuel used is the liters after the earlier refuel minus the liters just before the later
        // one. Example: 50 L after and 12 L before gives 38 L. Negative distances or amounts clamp
        // to 0.
        Segment(b.after.t, (end - start).coerceAtLeast(0.0), (a.after.liters - b.before.liters).coerceAtLeast(0.0))
    }

    private companion object {
        const val KEY = "samples"
        const val LIMIT = 2000
    }
}
