/*
 * Turns a loosely typed trunk signal into a TrunkState. Null and JSONObject.NULL, Booleans,
 * Numbers and all other values, read as text, each take their own path, and anything unrecognised
 * yields UNKNOWN rather than a guessed state.
 */
package com.garvibex.app

import kotlin.math.abs

import org.json.JSONObject

object TrunkStateMapper {
    fun fromSignal(value: Any?): TrunkState = when {
        value == null || value == JSONObject.NULL -> TrunkState.UNKNOWN
        value is Boolean -> if (value) TrunkState.OPEN else TrunkState.CLOSED
        value is Number -> fromNumber(value)
        else -> fromText(value.toString())
    }

    private fun fromNumber(value: Number): TrunkState {
        val numeric = value.toDouble()
        if (!numeric.isFinite() || abs(numeric) > Double.MAX_VALUE) {
            return TrunkState.UNKNOWN
        }
        // Truncating and comparing rejects fractions: 1.0 gives OPEN, but 1.5 truncates to 1,
        // differs from it and so gives UNKNOWN.
        val wholeNumber = numeric.toInt()
        return if (numeric == wholeNumber.toDouble()) fromInteger(wholeNumber) else TrunkState.UNKNOWN
    }

    /**
     * Matching ignores case and surrounding whitespace, so " Open " gives OPEN.
     */
    private fun fromText(value: String): TrunkState =
        when (value.trim().lowercase()) {
            "0", "false", "close", "closed", "关闭" -> TrunkState.CLOSED
            "1", "true", "open", "opened", "opening", "开启", "打开" -> TrunkState.OPEN
            else -> TrunkState.UNKNOWN
        }

    private fun fromInteger(value: Int): TrunkState = when (value) {
        0 -> TrunkState.CLOSED
        1 -> TrunkState.OPEN
        else -> TrunkState.UNKNOWN
    }
}
