/*
 * Maps air-conditioning state to a display tone. Explicit fields are checked before the
 * target-temperature fallback.
 */
package com.garvibex.app

object ClimateTemperatureToneResolver {
    fun tone(
        acEnabled: Boolean?,
        coolingAndHeating: Int?,
        climateMode: Int? = null,
        targetTemperature: Int? = null
    ): ClimateTemperatureTone {
        // A null acEnabled also gives DEFAULT.
        if (acEnabled != true) return ClimateTemperatureTone.DEFAULT
        // Ventilation signals win over every later branch, even when coolingAndHeating is also
        // set.
        if (coolingAndHeating == 2 || climateMode == 4 || climateMode == 0) {
            return ClimateTemperatureTone.VENTILATION
        }
        return when {
            coolingAndHeating == 1 -> ClimateTemperatureTone.COOLING
            coolingAndHeating == 0 -> ClimateTemperatureTone.HEATING
            climateMode == 1 -> ClimateTemperatureTone.COOLING
            climateMode == 2 || climateMode == 3 -> ClimateTemperatureTone.HEATING
            climateMode == 0 || climateMode == 4 -> ClimateTemperatureTone.VENTILATION
            // The fallback applies only when neither mode field matches. For example, a target of
            // 28 gives HEATING, 26 gives COOLING, and a null target gives COOLING.
            targetTemperature != null && targetTemperature >= 27 -> ClimateTemperatureTone.HEATING
            targetTemperature != null && targetTemperature <= 26 -> ClimateTemperatureTone.COOLING
            else -> ClimateTemperatureTone.COOLING
        }
    }
}
