/*
 * Nullable climate readings; null means the value was not reported.
 */
package com.garvibex.app

data class ClimateTelemetrySnapshot(
    val acSwitch: Boolean?,
    val acSetting: String?,
    val windLevel: Int? = null,
    val circle: AirCircle? = null,
    val windshieldDefrost: Boolean? = null
)
