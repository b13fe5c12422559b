package com.garvibex.app

/**
 * Maps the vehicle's raw battery preheat request value to heating (true),
 * idle (false) or unknown (null).
 */
object BatteryPreheatState {
    private const val IDLE_REQUEST = "0"
    private const val HEATING_REQUEST = "4"

    /**
     * Any raw value is compared by its trimmed string form, so 4 and " 4" both mean heating.
     */
    fun fromRaw(raw: Any?): Boolean? = when (raw?.toString()?.trim()) {
        HEATING_REQUEST -> true
        IDLE_REQUEST -> false
        else -> null
    }
}
