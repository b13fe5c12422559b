/*
 * Reads HVAC limits from a function-config object under "HVAC", else "hvac", taking "min" and
 * "max" from its "temperature" and "fan" objects. The two pairs are checked separately: a bad
 * temperature pair falls back to 19 to 32 °C and a bad fan pair becomes no fan range. The
 * HvacCapability built from the result thus meets its init checks.
 */
package com.garvibex.app

import org.json.JSONObject

object HvacCapabilityParser {
    fun parse(funcConfig: JSONObject?): HvacCapability {
        val hvac = funcConfig?.optJSONObject("HVAC") ?: funcConfig?.optJSONObject("hvac")
        val temperature = hvac?.optJSONObject("temperature")
        val fan = hvac?.optJSONObject("fan")
        val rawTempMin = temperature.optIntOrNull("min")
        val rawTempMax = temperature.optIntOrNull("max")
        val rawFanMin = fan.optIntOrNull("min")
        val rawFanMax = fan.optIntOrNull("max")

        val temperatureValid = rawTempMin != null && rawTempMax != null &&
            rawTempMin in 10..40 && rawTempMax in 10..40 && rawTempMin <= rawTempMax
        val fanValid = rawFanMin != null && rawFanMax != null &&
            rawFanMin >= 0 && rawFanMax >= rawFanMin

        return HvacCapability(
            temperatureMinC = if (temperatureValid) requireNotNull(rawTempMin) else HvacCapability.DEFAULT_TEMPERATURE_MIN_C,
            temperatureMaxC = if (temperatureValid) requireNotNull(rawTempMax) else HvacCapability.DEFAULT_TEMPERATURE_MAX_C,
            fanMin = if (fanValid) rawFanMin else null,
            fanMax = if (fanValid) rawFanMax else null,
        )
    }

    /**
     * Whole numbers and numeric strings pass; e.g. 22.0 gives 22, " 24 " gives 24, and 22.5 gives
     * null because it does not round-trip.
     */
    private fun JSONObject?.optIntOrNull(key: String): Int? {
        if (this == null || !has(key) || isNull(key)) return null
        return when (val raw = opt(key)) {
            is Number -> raw.toInt().takeIf { it.toDouble() == raw.toDouble() }
            is String -> raw.trim().toIntOrNull()
            else -> null
        }
    }
}
