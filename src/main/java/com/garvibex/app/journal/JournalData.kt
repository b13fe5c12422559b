/*
 * Holds a user's car journal as one value and converts it to and from a JSON object. fromJson
 * reads each section leniently: it skips entries that the element parsers reject, drops bad
 * daily-distance values, and then sorts the lists. toJson writes the version key and leaves out
 * every section that is null or empty, so fromJson reads it back to the same defaults. Counts,
 * totals and per-category or per-period sums are getters or functions over the current lists, so a
 * copy() with new lists needs no extra updating.
 */
package com.garvibex.app.journal

import org.json.JSONException
import org.json.JSONObject

// ══════════════════════════════════════════════════════════════
//  用户可变账本数据 JournalData
//  ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
//  含：目标 / 自起买天数 / 花费条目 / 城市签到 / 行车日志 / 里程表 / 充电锚 / 心愿单 / 维修 / 保险
//  纯 JVM/JSON 层，无 Android 依赖。
// ══════════════════════════════════════════════════════════════

/**
 * 用户的可变账本数据（规范 JSON）。
 *
 * schema（v=1）：
 * ```
 * {
 *   "v": 1,
 *   "goal": { … },
 *   "ownershipDays": 10,
 *   "costs": [ { … }, … ],
 *   "checkins": [ { … }, … ],
 *   "daily": { "<日期>": km, … },
 *   "wishes": [ { … }, … ],
 *   "maintenance": { … },
 *   "insurance": { … },
 *   "odometerKm": 12345.6,
 *   "odometerDay": "…",
 *   "chargeAnchor": { … }
 * }
 * ```
 */
data class JournalData(
    val goal: CarGoal? = null,
    /** 手填“自起买天数”；可留空（null）。 */
    val ownershipDays: Int? = null,
    val costs: List<CostEntry> = emptyList(),
    val checkins: List<CityCheckin> = emptyList(),
    /** 【日期 → 当日公里数】行车日志。 */
    val dailyKm: Map<String, Double> = emptyMap(),

    /** 用户手录的车机里程表读数（公里）。与 [odometerDay] 成对。 */
    val odometerKm: Double? = null,
    /** 随 [odometerKm] 一起录下的日期；空白时为 null。 */
    val odometerDay: String? = null,
    /** 充电校准锚。 */
    val chargeAnchor: ChargeAnchor? = null,

    /** 心愿单：想去却没去的城市。 */
    val wishes: List<CityWish> = emptyList(),

    /** 维修计划。 */
    val maintenance: MaintenancePlan? = null,

    /** 保险清单。 */
    val insurance: InsurancePlan? = null,
) {
    companion object {
        const val VERSION = 1

        val EMPTY: JournalData = JournalData()

        fun fromJson(raw: JSONObject?): JournalData {
            // A missing object yields the shared all-defaults EMPTY instance instead of throwing.
            if (raw == null) return EMPTY
            // costs
            val costs = buildList {
                // If "costs" is absent or is not an array, the list stays empty; return@buildList
                // leaves only this builder lambda, not fromJson.
                val arr = raw.optJSONArray("costs") ?: return@buildList
                for (i in 0 until arr.length()) {
                    // optJSONObject gives null for elements that are not objects, and any element
                    // for which CostEntry.fromJson returns null is left out, so one bad row never
                    // fails the whole load.
                    CostEntry.fromJson(arr.optJSONObject(i))?.let(::add)
                }
            }
            // checkins
            val checkins = buildList {
                val arr = raw.optJSONArray("checkins") ?: return@buildList
                for (i in 0 until arr.length()) {
                    CityCheckin.fromJson(arr.optJSONObject(i))?.let(::add)
                }
            }
            // daily：容错读，丢弃无法解析、非有限或为负的值（不抛）
            val daily = buildMap<String, Double> {
                val o = raw.optJSONObject("daily") ?: return@buildMap
                val it = o.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    // Reading via toString lets both a JSON number 12.5 and a string "12.5" become
                    // 12.5, while JSON null or text such as "abc" fails to parse and is skipped.
                    val v = o.opt(k)?.toString()?.toDoubleOrNull() ?: continue
                    // A string such as "NaN" parses but fails isFinite, and "-3" parses but is
                    // negative, so both are dropped.
                    if (v.isFinite() && v >= 0) put(k, v)
                }
            }
            // wishes（心愿单）：容错读，丢弃坏行（同 costs/checkins 模式）；之后按添加时间升序。
            val wishes = buildList {
                val arr = raw.optJSONArray("wishes") ?: return@buildList
                for (i in 0 until arr.length()) {
                    CityWish.fromJson(arr.optJSONObject(i))?.let(::add)
                }
            }
            // Costs and checkins are stored newest first by date, while wishes are stored oldest
            // first by their added value.
            return JournalData(
                goal = CarGoal.fromJson(raw.optJSONObject("goal")),
                ownershipDays = raw.opt("ownershipDays")?.toString()?.toIntOrNull(),
                costs = costs.sortedByDescending { it.date },
                checkins = checkins.sortedByDescending { it.date },
                dailyKm = daily,
                odometerKm = raw.opt("odometerKm")?.toString()?.toDoubleOrNull(),
                odometerDay = raw.optString("odometerDay").takeIf { it.isNotBlank() },
                chargeAnchor = ChargeAnchor.fromJson(raw.optJSONObject("chargeAnchor")),
                wishes = wishes.sortedBy { it.added },
                maintenance = MaintenancePlan.fromJson(raw.optJSONObject("maintenance")),
                insurance = InsurancePlan.fromJson(raw.optJSONObject("insurance")),
            )
        }
    }

    /**
     * JSONObject.put with a double throws JSONException for NaN or infinity, so callers must be
     * ready for that here.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        // The version is always written, even for EMPTY, so an empty journal serialises to just
        // {"v":1}.
        put("v", VERSION)
        goal?.let { put("goal", it.toJson()) }
        ownershipDays?.let { put("ownershipDays", it) }
        // Empty lists are left out because fromJson already maps a missing key back to an empty
        // list.
        if (costs.isNotEmpty()) {
            val arr = org.json.JSONArray()
            costs.forEach { arr.put(it.toJson()) }
            put("costs", arr)
        }
        if (checkins.isNotEmpty()) {
            val arr = org.json.JSONArray()
            checkins.forEach { arr.put(it.toJson()) }
            put("checkins", arr)
        }
        // daily（空时不写）
        if (dailyKm.isNotEmpty()) {
            val obj = JSONObject()
            // Dates are written unchanged as object keys, and since a map holds each key only
            // once, no date repeats.
            dailyKm.forEach { (k, v) -> obj.put(k, v) }
            put("daily", obj)
        }
        // wishes（空时不写）
        if (wishes.isNotEmpty()) {
            val arr = org.json.JSONArray()
            wishes.forEach { arr.put(it.toJson()) }
            put("wishes", arr)
        }
        // maintenance / insurance（空不写）
        maintenance?.let { put("maintenance", it.toJson()) }
        insurance?.let { put("insurance", it.toJson()) }
        // 里程表/充电锚（空不写）
        odometerKm?.let { put("odometerKm", it) }
        odometerDay?.let { put("odometerDay", it) }
        // The odometer reading and the date are written independently, so a journal holding only
        // one of them round-trips with the other still null.
        chargeAnchor?.let { put("chargeAnchor", it.toJson()) }
    }

    /** 没有任何数据（goal/花费/签到/wishes/维修/保险/dailyKm 全无）。 */
    val isEmpty: Boolean
        get() = goal == null && costs.isEmpty() && checkins.isEmpty() && dailyKm.isEmpty() &&
            wishes.isEmpty() && maintenance == null && insurance == null

    /** 已去过（签到）的城市数（不含心愿单；心愿单计数见 [wishCount]）。*/
    val cityCount: Int get() = checkins.size

    /** 心愿单里想去城市数。*/
    val wishCount: Int get() = wishes.size

    /** 累计省份（简单去重）。 */
    val provinceCount: Int get() = checkins.map { it.province }.filter { it.isNotEmpty() }.toSet().size

    /** 累计花费。 */
    val costTotal: Double get() = costs.sumOf { it.amount }

    /** 按大类汇总（只计有金额的），按金额降序。 */
    fun costByCategory(): List<Pair<CostCategory, Double>> =
        CostCategory.entries
            .map { it to costs.filter { c -> c.category == it }.sumOf { c -> c.amount } }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }

    /** [yearMonth] 所在月的花费（按 [JournalDates.yearMonthKey] 匹配）。 */
    fun costOfMonth(yearMonth: String): Double =
        costs.filter { JournalDates.yearMonthKey(it.date) == yearMonth }.sumOf { it.amount }

    /** [year] 年的花费。 */
    fun costOfYear(year: Int): Double =
        costs.filter { JournalDates.toLocalDate(it.date).year == year }.sumOf { it.amount }

    /** 日期落在 [fromInclusive, toExclusive) 区间内的花费。 */
    fun costBetween(fromInclusive: Long, toExclusive: Long): Double =
        costs.filter { it.date >= fromInclusive && it.date < toExclusive }.sumOf { it.amount }
}
