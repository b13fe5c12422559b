/*
 * Colour categories for the temperature display.
 */
package com.garvibex.app

enum class ClimateTemperatureTone {
    DEFAULT,
    COOLING,
    HEATING,
    VENTILATION
}
