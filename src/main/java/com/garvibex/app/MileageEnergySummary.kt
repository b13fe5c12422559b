/*
 * Holds a snapshot of mileage and energy figures whose fields may each be absent, combines two
 * snapshots field by field, and converts it to and from org.json objects. merge keeps this side's
 * non-null values and fills gaps from the other, while refreshedBy reverses the order so the fresh
 * snapshot wins. toJson writes only present fields, and fromJson parses each field leniently,
 * returning null when nothing usable was found.
 */
package com.garvibex.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 「当前里程与能耗」快照，用固定字段手写序列化。
 *
 * 每个标量字段都是可空的：任何一项缺失都只是略过该字段，从不抛异常。
 */
data class MileageEnergySummary(
    /** 总里程（公里）。 */
    val totalMileageKm: Double? = null,
    val overallConsumption: Double? = null,
    /** 累计能耗（kWh）。 */
    val cumulativeEnergyKwh: Double? = null,
    /** 车辆累计已使用天数。 */
    val ownershipDays: Int? = null,
    /** 累计油耗（升）。 */
    val cumulativeFuelLiters: Double? = null,
    val overallFuelPer100: Double? = null,
    /** 最近几天的每日里程。 */
    val recentDays: List<DailyMileage> = emptyList(),
    /** 毫秒时间戳。 */
    val capturedAt: Long = 0,
) {
    /** 近几天里程之和——没有每日历史可用时为 null。 */
    val recent7DaysKm: Double?
        get() = if (recentDays.isEmpty()) null else recentDays.sumOf { it.km }

    /** 是否捕捉到了任何字段。 */
    val hasAny: Boolean
        get() = totalMileageKm != null || overallConsumption != null ||
                cumulativeEnergyKwh != null || ownershipDays != null || recentDays.isNotEmpty() ||
                cumulativeFuelLiters != null || overallFuelPer100 != null

    /**
     * 字段级合并：每个标量各自取本侧非空值，本侧为空时用 [other] 补齐；`recentDays` 取本侧非空整组，
     * 否则取 [other] 的；`capturedAt` 取较新者。
     */
    fun merge(other: MileageEnergySummary): MileageEnergySummary = MileageEnergySummary(
        totalMileageKm = totalMileageKm ?: other.totalMileageKm,
        overallConsumption = overallConsumption ?: other.overallConsumption,
        cumulativeEnergyKwh = cumulativeEnergyKwh ?: other.cumulativeEnergyKwh,
        ownershipDays = ownershipDays ?: other.ownershipDays,
        cumulativeFuelLiters = cumulativeFuelLiters ?: other.cumulativeFuelLiters,
        overallFuelPer100 = overallFuelPer100 ?: other.overallFuelPer100,
        recentDays = recentDays.ifEmpty { other.recentDays },
        capturedAt = maxOf(capturedAt, other.capturedAt),
    )

    /**
     * 用 [fresh] 覆盖本快照：[fresh] 的非空字段胜出，仅其为空的字段才由本侧兜底。
     */
    fun refreshedBy(fresh: MileageEnergySummary): MileageEnergySummary = fresh.merge(this)

    /**
     * Null scalars and an empty recentDays are left out, so fromJson reads them back as null or
     * empty. capturedAt is always written, even when it is 0.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        totalMileageKm?.let { put("totalMileageKm", it) }
        overallConsumption?.let { put("overallConsumption", it) }
        cumulativeEnergyKwh?.let { put("cumulativeEnergyKwh", it) }
        ownershipDays?.let { put("ownershipDays", it) }
        cumulativeFuelLiters?.let { put("cumulativeFuelLiters", it) }
        overallFuelPer100?.let { put("overallFuelPer100", it) }
        if (recentDays.isNotEmpty()) {
            put("recentDays", JSONArray().apply {
                for (d in recentDays) {
                    // Each entry becomes an object with day and km, which is the shape fromJson's
                    // loop reads.
                    put(JSONObject().put("day", d.day).put("km", d.km))
                }
            })
        }
        // capturedAt alone does not make hasAny true, so a snapshot holding only a timestamp reads
        // back as null.
        put("capturedAt", capturedAt)
    }

    companion object {
        /**
         * EMPTY has hasAny false.
         */
        val EMPTY = MileageEnergySummary()

        /**
         * A null input returns null before any parsing.
         */
        fun fromJson(raw: JSONObject?): MileageEnergySummary? {
            raw ?: return null
            val days = buildList {
                // A missing or non-array recentDays leaves the list empty.
                val arr = raw.optJSONArray("recentDays") ?: return@buildList
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Entries with a missing or blank day are skipped rather than failing the
                    // whole list.
                    val day = o.optString("day").takeIf { it.isNotBlank() } ?: continue
                    // Parsing goes through toString, so both 12.5 and "12.5" give 12.5. A
                    // non-numeric km skips the entry.
                    val km = o.opt("km")?.toString()?.toDoubleOrNull() ?: continue
                    add(DailyMileage(day, km))
                }
            }
            // Each scalar parses through toString in the same way, so an unparseable value becomes
            // null instead of throwing. ownershipDays uses toIntOrNull, so a stored 30.0 becomes
            // null.
            val s = MileageEnergySummary(
                totalMileageKm = raw.opt("totalMileageKm")?.toString()?.toDoubleOrNull(),
                overallConsumption = raw.opt("overallConsumption")?.toString()?.toDoubleOrNull(),
                cumulativeEnergyKwh = raw.opt("cumulativeEnergyKwh")?.toString()?.toDoubleOrNull(),
                ownershipDays = raw.opt("ownershipDays")?.toString()?.toIntOrNull(),
                cumulativeFuelLiters = raw.opt("cumulativeFuelLiters")?.toString()?.toDoubleOrNull(),
                overallFuelPer100 = raw.opt("overallFuelPer100")?.toString()?.toDoubleOrNull(),
                recentDays = days,
                capturedAt = raw.opt("capturedAt")?.toString()?.toLongOrNull() ?: 0,
            )
            // 全空的快照按未命中处理
            return s.takeIf { it.hasAny }
        }
    }
}
