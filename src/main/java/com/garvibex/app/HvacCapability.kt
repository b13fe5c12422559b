/*
 * Holds climate-control limits: a whole-degree temperature range and an optional fan-level range,
 * checked in init so invalid values throw IllegalArgumentException. toJson and fromJson round-trip
 * it, and fromJson returns fallback, 19 to 32 °C with no fan range, whenever reading or validation
 * fails.
 */
package com.garvibex.app

import org.json.JSONObject

data class HvacCapability(
    val temperatureMinC: Int,
    val temperatureMaxC: Int,
    val fanMin: Int? = null,
    val fanMax: Int? = null,
) {
    /**
     * Any missing bound, a min below 1 or an inverted pair gives 1..7; e.g. fanMin 0 with fanMax 5
     * passes init but still shows 1..7.
     */
    fun effectiveUiFanRange(): IntRange {
        val min = fanMin
        val max = fanMax
        return if (min == null || max == null || min < 1 || max < min) {
            DEFAULT_FAN_MIN..DEFAULT_FAN_MAX
        } else {
            min..max
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("temperatureMinC", temperatureMinC)
        put("temperatureMaxC", temperatureMaxC)
        // Unset fan bounds are left out, so fromJson reads them back as null.
        fanMin?.let { put("fanMin", it) }
        fanMax?.let { put("fanMax", it) }
    }

    init {
        // Together with min <= max, these keep both bounds inside 10..40.
        require(temperatureMinC in 10..40 && temperatureMinC <= temperatureMaxC && temperatureMaxC < 41) {
            "空调温区能力无效"
        }
        require((fanMin == null) == (fanMax == null)) { "风量能力必须同时包含最小值和最大值" }
        fanMin?.let {
            require(it >= 0 && requireNotNull(fanMax) >= it) { "空调风量能力无效" }
        }
    }

    companion object {
        const val DEFAULT_TEMPERATURE_MIN_C = 19
        const val DEFAULT_TEMPERATURE_MAX_C = 32
        const val DEFAULT_FAN_MIN = 1
        const val DEFAULT_FAN_MAX = 7

        fun fallback(): HvacCapability = HvacCapability(
            temperatureMinC = DEFAULT_TEMPERATURE_MIN_C,
            temperatureMaxC = DEFAULT_TEMPERATURE_MAX_C,
        )

        /**
         * A missing key, a non-integer value or a failed init check all end in fallback.
         */
        fun fromJson(value: JSONObject): HvacCapability = runCatching {
            HvacCapability(
                temperatureMinC = value.getInt("temperatureMinC"),
                temperatureMaxC = value.getInt("temperatureMaxC"),
                fanMin = value.takeIf { it.has("fanMin") && !it.isNull("fanMin") }?.getInt("fanMin"),
                fanMax = value.takeIf { it.has("fanMax") && !it.isNull("fanMax") }?.getInt("fanMax"),
            )
        }.getOrElse { fallback() }
    }
}
