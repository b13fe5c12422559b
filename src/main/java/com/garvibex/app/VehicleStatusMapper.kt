package com.garvibex.app

import org.json.JSONObject

/** 车况 JSON → 电量、油量与续航（续航为公里数文本，如 "356"）。 */
object VehicleStatusMapper {
    /** 电池电量 0-100；没有时为 0。 */
    fun soc(st: JSONObject): Int =
        number(st, "soc", "bmsSoc", "batterySoc")?.toInt()?.coerceIn(0, 100) ?: 0

    /** 油量百分比 0-100；没有时为 null。 */
    fun fuelSocPercent(st: JSONObject): Int? =
        number(st, "fuelSoc")?.toInt()?.coerceIn(0, 100)

    fun electricRange(st: JSONObject): String? = text(st, "liveRemainingRange", "electricRange")

    fun fuelRange(st: JSONObject): String? = text(st, "fuelRangeStandard", "fuelRange")

    /** 综合续航（增程车电 + 油）；车端没报时用两者之和。 */
    fun combinedRange(st: JSONObject): String? {
        text(st, "combinedRange", "totalRange")?.let { return it }
        val ev = number(st, "liveRemainingRange", "electricRange") ?: return null
        val fuel = number(st, "fuelRangeStandard", "fuelRange") ?: return null
        return plain(ev + fuel)
    }

    /** 剩余续航：纯油取燃油续航，其余取电续航；缺了就取另一项。 */
    fun remainingRange(
        st: JSONObject,
        @Suppress("UNUSED_PARAMETER") carType: String,
        powerType: SessionStore.VehiclePowerType,
    ): String? = if (powerType == SessionStore.VehiclePowerType.FUEL) {
        fuelRange(st) ?: electricRange(st)
    } else {
        electricRange(st) ?: fuelRange(st)
    }

    private fun number(st: JSONObject, vararg keys: String): Double? =
        keys.firstNotNullOfOrNull { ClimateSignalValue.raw(st.opt(it))?.toDoubleOrNull()?.takeIf { v -> v.isFinite() && v >= 0 } }

    private fun text(st: JSONObject, vararg keys: String): String? = number(st, *keys)?.let(::plain)

    private fun plain(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else String.format(java.util.Locale.US, "%.1f", v)
}
