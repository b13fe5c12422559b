/*
 * Defines the two air-circulation states, each carrying a wire string, a telemetry integer and a
 * display label. The companion resolves vehicle readings back to a state, passing them through
 * ClimateSignalValue first.
 */
package com.garvibex.app

/** Cabin air-circulation states. */
enum class AirCircle(
    val wireValue: String,
    val telemetryValue: Int,
    val displayLabel: String,
) {
    INNER(wireValue = "in", telemetryValue = 1, displayLabel = "内循环"),
    OUTER(wireValue = "out", telemetryValue = 0, displayLabel = "外循环");

    companion object {
        /**
         * Only the integers 1 and 0 map to a state; anything else gives null.
         */
        fun fromTelemetryValue(value: Any?): AirCircle? =
            ClimateSignalValue.raw(value)?.toIntOrNull()?.let { numeric ->
                when (numeric) {
                    INNER.telemetryValue -> INNER
                    OUTER.telemetryValue -> OUTER
                    else -> null
                }
            }

        /** Prefers the primary value when present; otherwise reads the legacy boolean (true = inner). */
        fun fromVehicleTelemetry(primaryValue: Any?, legacyValue: Any?): AirCircle? {
            // A present primary value decides even when out of range, giving null rather than
            // falling back to the legacy value.
            if (ClimateSignalValue.raw(primaryValue) != null) return fromTelemetryValue(primaryValue)
            return when (ClimateSignalValue.boolean(legacyValue)) {
                true -> INNER
                false -> OUTER
                null -> null
            }
        }
    }
}
