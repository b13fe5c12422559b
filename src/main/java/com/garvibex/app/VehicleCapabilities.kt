/*
 * Records which optional features a vehicle has and converts that record to and from org.json
 * objects. toJson writes each flag under a fixed key and nests the two seat capabilities, and
 * fromJson reads the same keys back, so key names must match in both places for a round trip. The
 * derived properties sum up seat-related support.
 */
package com.garvibex.app

/**
 * Optional features a vehicle supports, with JSON round-tripping.
 */
data class VehicleCapabilities(
    val fridge: Boolean = false,
    val sunroof: Boolean = false,
    val sentry: Boolean = false,
    val seatHeating: SeatCapability = SeatCapability(),
    val seatVentilation: SeatCapability = SeatCapability(),
    val steeringWheelHeating: Boolean = false,
    val mirrorHeating: Boolean = false,
    val frunk: Boolean = false,
) {
    val hasAnySeatFeature: Boolean get() = seatHeating.hasAny || seatVentilation.hasAny
    /**
     * Mirror heating alone makes this true while hasAnySeatFeature stays false.
     */
    val hasSeatComfort: Boolean get() = hasAnySeatFeature || steeringWheelHeating || mirrorHeating

    /**
     * Seat objects are serialized by SeatCapability.toJson; the keys here must match those read in
     * fromJson.
     */
    fun toJson(): org.json.JSONObject = org.json.JSONObject().apply {
        put("fridge", fridge)
        put("sunroof", sunroof)
        put("sentry", sentry)
        put("seatHeating", seatHeating.toJson())
        put("seatVentilation", seatVentilation.toJson())
        put("steeringWheelHeating", steeringWheelHeating)
        put("mirrorHeating", mirrorHeating)
        put("frunk", frunk)
    }

    companion object {
        /**
         * Shared default whose Boolean flags are all false.
         */
        val EMPTY = VehicleCapabilities()

        // A null object yields all features disabled.
        fun fromJson(o: org.json.JSONObject?): VehicleCapabilities = VehicleCapabilities(
            fridge = o?.optBoolean("fridge") ?: false,
            sunroof = o?.optBoolean("sunroof") ?: false,
            sentry = o?.optBoolean("sentry") ?: false,
            seatHeating = SeatCapability.fromJson(o?.optJSONObject("seatHeating")),
            seatVentilation = SeatCapability.fromJson(o?.optJSONObject("seatVentilation")),
            steeringWheelHeating = o?.optBoolean("steeringWheelHeating") ?: false,
            mirrorHeating = o?.optBoolean("mirrorHeating") ?: false,
            frunk = o?.optBoolean("frunk") ?: false,
        )
    }
}
