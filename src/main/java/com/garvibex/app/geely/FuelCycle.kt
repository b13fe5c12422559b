/*
 * Detects refuels in a time-ordered list of fuel samples and turns them into per-tank windows of
 * kilometres driven and litres used. It also reports those windows as per-100-km consumption for
 * the current Monday-to-Sunday week and for a run of recent weeks. refuels is the base step:
 * lastRefuelAnchor and boxes call it, and the weekly methods call boxes. A refuel anchor gives the
 * distance since the last fill and is kept as JSON in SharedPreferences by AnchorStore.
 */
package com.garvibex.app.geely

import android.content.Context
import org.json.JSONObject
import kotlin.ranges.coerceAtLeast

/**
 * 单次加油周期 + 加油周期油耗伴随里程。
 *
 * 加油周期 / Refuel cycle:
 *   一次加油到下次加油之间的一段里程,每个周期一个 km/L 数字。
 *
 * 伴随里程 / Fuel-cycle odometer sidekick:
 *   锚点保存为绝对 km(加油后的总里程),当前里程减去锚点即"从上次加油开始的里程"。
 *
 *   加油识别: 剩余公升上跳 ≥ 3 L,或油量% 上跳 ≥ 8% → 当作加油。
 */

object FuelCycle {

    /** 一次加油锚点(km + 何时 + 加油后百分比 + 这次加了多少升)。 */
    data class FuelAnchor(
        val km: Double,
        val at: Long,
        val fuelPercent: Int? = null,
        val fuelLiters: Double? = null,
    )

    /** 加油周期: 一次加油到下次加油(或最新样本)之间的窗口,记录 km 与 L。 */
    data class Box(
        val startTime: Long,
        val endTime: Long,
        val km: Double,
        val liters: Double,
    ) {
        /**
         * Litres per 100 km, for example 40 L over 500 km gives 8.0; distances of 1 km or less, or
         * no litres, give null so callers skip the box.
         */
        val per100: Double? get() = if (km > 1.0 && liters > 0.0) (liters / km) * 100.0 else null
    }

    /** 最近若干周每周的百公里油耗点 + 平均值。 */
    data class WeeklyTrend(
        val points: List<Point>,
        val averagePer100: Double?,
    ) {
        val hasAny: Boolean get() = points.isNotEmpty()
        data class Point(val weekStart: Long, val per100: Double)
    }

    /** 加油构成卡: 本自然周(周一到周日)里每个加油 box 一段。 */
    data class WeeklyComposition(
        val from: Long,                    // 本周一 0:00
        val to: Long,                     // 本周日 23:59:59.999
        val boxes: List<Item>,
        val averagePer100: Double?,       // 整周平均能耗
        val totalKm: Double,
    ) {
        val hasAny: Boolean get() = boxes.isNotEmpty()
        data class Item(
            val label: String,            // "12/03"(加完油那天)
            val per100: Double,
            val share: Float,             // 0..1
        )
    }

    /** 里程可用: 有限、> 0 且 < 2,000,000 km。 */
    fun isUsableKm(km: Double?): Boolean = km != null && km.isFinite() && km > 0.0 && km < MAX_KM

    /** 找出相邻样本之间的加油点。 */
    fun refuels(samples: List<FuelLogStore.Sample>): List<FuelLogStore.Refuel> {
        if (samples.size < 2) return emptyList()
        val out = mutableListOf<FuelLogStore.Refuel>()
        for (i in 1 until samples.size) {
            val a = samples[i - 1]
            val b = samples[i]
            val dLiters = b.liters - a.liters
            // When either sample has no percent it falls back to the other's, so the percent change
            // is zero and only the litre jump can flag a refuel.
            val dPct = (b.percent ?: a.percent ?: 0.0) - (a.percent ?: b.percent ?: 0.0)
            // Either threshold alone is enough, for example 20% to 30% counts even if litres rose
            // only 2.9; a fill spread over several samples gives one refuel per qualifying pair.
            if (dLiters >= REFUEL_JUMP || dPct >= REFUEL_JUMP_PCT) {
                out.add(FuelLogStore.Refuel(a, b))
            }
        }
        return out
    }

    /**
     * 用最近一次加油点当锚点。
     * fuelPercent 是加油后的百分比,fuelLiters 是这次加了多少升。
     */
    fun lastRefuelAnchor(samples: List<FuelLogStore.Sample>): FuelAnchor? {
        // Only the newest refuel matters; with no refuel, or fewer than two samples, there is no
        // anchor.
        val latest = refuels(samples).lastOrNull() ?: return null
        val km = latest.after.odo ?: return null
        if (!isUsableKm(km)) return null
        return FuelAnchor(
            km = km,
            at = latest.after.t,
            fuelPercent = latest.after.percent?.toInt(),
            fuelLiters = (latest.after.liters - latest.before.liters).coerceAtLeast(0.0),
        )
    }

    /** 自从锚点起走了多远。锚点为空、里程不可用或差值为负都返回 null。 */
    fun kmSinceRefuel(anchor: FuelAnchor?, currentKm: Double?): Double? {
        if (anchor == null) return null
        if (!isUsableKm(currentKm)) return null
        // isUsableKm has already rejected null, so the !! cannot throw.
        val delta = currentKm!! - anchor.km
        // For example, anchor 12000 km and current 12350 km give 350; a reading below the anchor
        // gives null.
        return if (delta < 0) null else delta
    }

    /**
     * 把加油时间轴切成一箱一箱。每箱记录开车公里、用油公升、起止时间。
     * 最后一箱从最近一次加油到最新样本;补上它后按结束时间倒序。
     */
    fun boxes(samples: List<FuelLogStore.Sample>): List<Box> {
        val rf = refuels(samples)
        if (rf.isEmpty()) return emptyList()
        val out = mutableListOf<Box>()
        // Each box runs from one refuel's after-sample to the next refuel's before-sample, for
        // example 45 L at 10000 km down to 8 L at 10480 km gives 480 km and 37 L, about 7.7 L/100
        // km.
        for (i in 0 until rf.size - 1) {
            val curr = rf[i].after
            val next = rf[i + 1].before
            // A pair with no odometer reading on either side produces no box.
            val odoStart = curr.odo ?: continue
            val odoEnd = next.odo ?: continue
            out.add(Box(
                startTime = curr.t,
                endTime = next.t,
                km = (odoEnd - odoStart).coerceAtLeast(0.0),
                liters = (curr.liters - next.liters).coerceAtLeast(0.0)
            ))
        }
        // 最近一次加油到最新样本也算一箱
        val lastRf = rf.last()
        val curr = lastRf.after
        // The early returns below give back the earlier boxes in refuel order, without the final
        // sort.
        val currTime = samples.lastOrNull()?.t ?: return out
        val odoStart = curr.odo ?: return out
        val odoEnd = samples.lastOrNull()?.odo ?: return out
        out.add(Box(
            startTime = curr.t,
            endTime = currTime,
            km = (odoEnd - odoStart).coerceAtLeast(0.0),
            liters = (curr.liters - (samples.last().liters)).coerceAtLeast(0.0)
        ))
        // Newest end first, so firstOrNull in lastWeekComposition picks the latest-ending box.
        return out.sortedByDescending { it.endTime }
    }

    /** 本周(周一到周日)加油构成。没有可用的箱返回 null。 */
    fun lastWeekComposition(samples: List<FuelLogStore.Sample>, now: Long = System.currentTimeMillis()): WeeklyComposition? {
        // Setting Monday as the first day makes the DAY_OF_WEEK change below go back to this
        // week's Monday even when now is a Sunday.
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now; firstDayOfWeek = java.util.Calendar.MONDAY }
        // 本周一 0:00
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY)
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val thisMonday = cal.timeInMillis
        // 下周一 0:00 前一毫秒 = 本周日结束
        cal.add(java.util.Calendar.WEEK_OF_YEAR, 1)
        val lastSunday = cal.timeInMillis - 1
        // A box belongs to the week only if it starts in it; one that began last week is left out
        // here.
        val inWeek = boxes(samples).filter { it.startTime >= thisMonday && it.startTime <= lastSunday }
        // 每一箱取 per100(null 跳过)。share = liters / 总L。
        val valid = inWeek.mapNotNull { box ->
            val p = box.per100 ?: return@mapNotNull null
            val label = java.text.SimpleDateFormat("MM/dd", java.util.Locale.CHINA)
                .format(java.util.Date(box.startTime))
            Triple(box, p, label)
        }
        // The overlap test keeps a box that starts before the week ends and ends on or after
        // Monday; the return null inside let exits the whole method when that box has no per100.
        if (valid.isEmpty()) {
            // 没有起始于本周的有效箱时,取第一个与本周重叠的箱做单箱展示
            return boxes(samples).firstOrNull { !(it.startTime >= lastSunday || it.endTime < thisMonday) }?.let { b ->
                val p = b.per100 ?: return null
                val label = java.text.SimpleDateFormat("MM/dd", java.util.Locale.CHINA)
                    .format(java.util.Date(b.startTime))
                WeeklyComposition(
                    from = thisMonday,
                    to = lastSunday,
                    boxes = listOf(WeeklyComposition.Item(label = label, per100 = p, share = 1f)),
                    averagePer100 = p,
                    totalKm = b.km
                )
            }
        }
        // share is a box's litres over the week's litres, for example 30 L and 10 L give 0.75 and
        // 0.25; the 0.01 floor only raises very small amounts.
        val liters = valid.map { it.first.liters.coerceAtLeast(0.01) }
        val totalLiters = liters.sum()
        val boxes = valid.mapIndexed { i, (box, p, label) ->
            WeeklyComposition.Item(label = label, per100 = p, share = (liters[i] / totalLiters).toFloat())
        }
        val totalKm = valid.sumOf { it.first.km }
        val rawTotalLiters = valid.sumOf { it.first.liters }
        // The average divides summed litres by summed km, for example 40 L/500 km plus 10 L/100 km
        // gives 8.33, not the mean 9.0 of the box values.
        val avg = if (totalKm > 1.0 && rawTotalLiters > 0) (rawTotalLiters / totalKm) * 100.0 else null
        return WeeklyComposition(
            from = thisMonday,
            to = lastSunday,
            boxes = boxes,
            averagePer100 = avg,
            totalKm = totalKm
        )
    }

    /** 最近 N 周(含本周),按结束时间落在周内的箱汇总每周百公里油耗。 */
    fun weeklyTrend(samples: List<FuelLogStore.Sample>, now: Long = System.currentTimeMillis(), weeks: Int = 6): WeeklyTrend? {
        // Boxes are put into weeks by end time here, while lastWeekComposition uses start time.
        val allEnds = boxes(samples)
        if (allEnds.isEmpty()) return null
        val out = mutableListOf<WeeklyTrend.Point>()
        // The loop counts down so points come out oldest week first.
        for (i in weeks - 1 downTo 0) {
            val cal = java.util.Calendar.getInstance().apply { timeInMillis = now; firstDayOfWeek = java.util.Calendar.MONDAY }
            cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY)
            cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
            cal.set(java.util.Calendar.MINUTE, 0)
            cal.set(java.util.Calendar.SECOND, 0)
            cal.set(java.util.Calendar.MILLISECOND, 0)
            // Steps back i whole weeks from this week's Monday.
            cal.add(java.util.Calendar.WEEK_OF_YEAR, -i)
            val weekStart = cal.timeInMillis
            // The week is taken as exactly seven 24-hour days from its Monday.
            val weekEnd = weekStart + 7L * 86_400_000L - 1
            val inWeek = allEnds.filter { b -> b.endTime in weekStart..weekEnd }
            val km = inWeek.sumOf { it.km }
            val l = inWeek.sumOf { it.liters }
            // Weeks with 1 km or less or no litres add no point, so the list can have gaps.
            if (km > 1.0 && l > 0.0) {
                out.add(WeeklyTrend.Point(weekStart, l / km * 100.0))
            }
        }
        if (out.isEmpty()) return null
        return WeeklyTrend(
            points = out,
            averagePer100 = out.map { it.per100 }.average()
        )
    }

    /**
     * Holds at most one anchor as a JSON string under a single key in the private fuel_cycle
     * preferences.
     */
    class AnchorStore(context: Context) {
        private val prefs = context.applicationContext
            .getSharedPreferences("fuel_cycle", Context.MODE_PRIVATE)

        fun load(): FuelAnchor? {
            val raw = prefs.getString(KEY, null) ?: return null
            return runCatching {
                val o = JSONObject(raw)
                val km = o.optDouble("km", 0.0)
                // A missing km reads as 0.0, fails isUsableKm and makes load return null.
                if (!isUsableKm(km)) return null
                FuelAnchor(
                    km = km,
                    at = o.optLong("at", 0L),
                    fuelPercent = o.optInt("fuelPercent", -1).takeIf { it >= 0 },
                    fuelLiters = o.optDouble("fuelLiters", 0.0).takeIf { it > 0.0 },
                )
            }.getOrNull()
        }

        fun save(anchor: FuelAnchor?) {
            if (anchor == null) {
                // Saving null clears the stored anchor.
                prefs.edit().remove(KEY).apply(); return
            }
            prefs.edit().putString(KEY, JSONObject().apply {
                put("km", anchor.km)
                put("at", anchor.at)
                // Optional fields are written only when set, matching the defaults load uses for
                // missing keys.
                if (anchor.fuelPercent != null) put("fuelPercent", anchor.fuelPercent)
                if (anchor.fuelLiters != null) put("fuelLiters", anchor.fuelLiters)
            }.toString()).apply()
        }

        private companion object { const val KEY = "anchor" }
    }

    /**
     * Minimum rise in litres between adjacent samples that counts as a refuel.
     */
    private const val REFUEL_JUMP = 3.0
    /**
     * Minimum rise in fuel percent between adjacent samples that counts as a refuel.
     */
    private const val REFUEL_JUMP_PCT = 8.0
    private const val MAX_KM = 2_000_000.0
}
