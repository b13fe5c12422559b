package com.garvibex.app

import org.json.JSONObject

/** Maps raw vehicle telemetry back to the climate labels shown in the app. */
object AcLiveState {
    fun windLevel(live: Any?, fallback: Any?): String? {
        // A live level is used only if it falls in 1..7; otherwise the fallback is tried under the
        // same range, e.g. live 0 with fallback "3.8" gives "3".
        wholeNumber(live)?.takeIf { it in WIND_RANGE }?.let { return it.toString() }
        return wholeNumber(fallback)?.takeIf { it in WIND_RANGE }?.toString()
    }

    /**
     * Only 1 and 0 map to labels; null, 2 or unparsable text return the fallback unchanged.
     */
    fun circle(live: Any?, fallback: String?): String? = when (wholeNumber(live)) {
        1 -> "内循环"
        0 -> "外循环"
        else -> fallback
    }

    // Numbers are truncated, booleans map to 1/0 and anything else is parsed from its
    // trimmed text; JSON null and unparsable values give null.
    private fun wholeNumber(value: Any?): Int? = when {
        value == null || value == JSONObject.NULL -> null
        value is Number -> value.toInt()
        value is Boolean -> if (value) 1 else 0
        else -> value.toString().trim().toDoubleOrNull()?.toInt()
    }

    private val WIND_RANGE = 1..7
}
