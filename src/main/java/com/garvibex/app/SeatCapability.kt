/*
 * Records which of four seats support a feature and derives front, rear and any-seat flags from
 * them. It also round-trips the four flags through a JSONObject keyed by the property names.
 */
package com.garvibex.app

import org.json.JSONObject

data class SeatCapability(
    val driver: Boolean = false,
    val passenger: Boolean = false,
    val leftRear: Boolean = false,
    val rightRear: Boolean = false,
) {
    val hasFront: Boolean get() = driver || passenger
    val hasRear: Boolean get() = leftRear || rightRear
    val hasAny: Boolean get() = hasFront || hasRear

    fun toJson(): JSONObject = JSONObject().apply {
        put("driver", driver)
        put("passenger", passenger)
        put("leftRear", leftRear)
        put("rightRear", rightRear)
    }

    companion object {
        /**
         * A null object or a missing key yields false for that seat, so fromJson(null) gives all
         * four flags false.
         */
        fun fromJson(o: JSONObject?): SeatCapability = SeatCapability(
            driver = o?.optBoolean("driver") ?: false,
            passenger = o?.optBoolean("passenger") ?: false,
            leftRear = o?.optBoolean("leftRear") ?: false,
            rightRear = o?.optBoolean("rightRear") ?: false,
        )
    }
}
