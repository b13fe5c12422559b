/*
 * Holds a car goal of planned years, landing price and delivery timestamp, and round-trips it
 * through a three-key JSON object; fromJson returns null for anything that fails the valid check.
 */
package com.garvibex.app.journal

import org.json.JSONObject

/**
 * 车辆目标：计划持有 [targetYears] 年，落地价 [landingPrice]，交付日 [deliveryDate]。
 *
 * 持久化形态是一个极小 JSON。
 */
data class CarGoal(
    val targetYears: Int,
    val landingPrice: Double,
    val deliveryDate: Long,
) {
    /**
     * A flat 365 days per year is used, so 5 years gives 1825.
     */
    val targetDays: Int get() = targetYears * 365

    val valid: Boolean
        get() = targetYears in 1..40 && landingPrice >= 0.0 && deliveryDate > 0L

    fun toJson(): JSONObject = JSONObject().apply {
        put("targetYears", targetYears)
        put("landingPrice", landingPrice)
        put("deliveryDate", deliveryDate)
    }

    companion object {
        /** 预设年限选项。 */
        val SUGGESTED_YEARS: List<Int> = listOf(3, 5, 8, 10, 15)

        fun fromJson(raw: JSONObject?): CarGoal? {
            if (raw == null) return null
            // Values may be stored as numbers or strings, so each is parsed from toString; a
            // missing year or delivery date rejects the goal.
            val years = raw.opt("targetYears")?.toString()?.toIntOrNull() ?: return null
            // 缺失或无法解析的落地价按 0 处理。
            val landing = raw.opt("landingPrice")?.toString()?.toDoubleOrNull() ?: 0.0
            val delivery = raw.opt("deliveryDate")?.toString()?.toLongOrNull() ?: return null
            val g = CarGoal(years, landing, delivery)
            return if (g.valid) g else null
        }
    }
}
