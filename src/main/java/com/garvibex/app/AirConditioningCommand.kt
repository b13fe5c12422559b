/*
 * Bundles the settings of one climate request; customLabel defaults to null.
 */
package com.garvibex.app

data class AirConditioningCommand(
    val operation: HvacOperation,
    val temperatureC: Int,
    val capability: HvacCapability,
    val windLevel: Int,
    val circle: AirCircle,
    val windshieldDefogging: Boolean,
    val outlet: AirOutlet,
    val customLabel: String? = null,
)
