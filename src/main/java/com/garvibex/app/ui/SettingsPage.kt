/*
 * Lists the pages the settings screen can reach as plain enum constants, holding no state or
 * behavior.
 */
package com.garvibex.app.ui

/** Pages reachable from the settings screen. */
enum class SettingsPage {
    SETTINGS,
    PERSONALIZATION,
    PLAYBOOK,
    CAR_APPEARANCE,
    ABOUT,
    DISCLAIMER,
    PRIVACY,
    OPEN_SOURCE,
    SUPPORT,
    TRIP_LOG,
    FUEL_BOOK,
    CONTROL_LOG,
    VOLT_CHART,
    RECORDER,
    VEHICLE_CAPS,
}
