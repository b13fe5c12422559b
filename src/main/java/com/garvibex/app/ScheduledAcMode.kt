/*
 * Maps each AC mode to its wire string and display label. A wire lookup can return null, while a
 * name lookup falls back to HOT.
 */
package com.garvibex.app

enum class ScheduledAcMode(val wireValue: String, val label: String) {
    AUTO("nohotcold", "自动"),
    COLD("cold", "制冷"),
    HOT("hot", "制热");

    companion object {
        fun fromWire(value: String?): ScheduledAcMode? = entries.firstOrNull { it.wireValue == value }
        fun fromName(value: String?): ScheduledAcMode = entries.firstOrNull { it.name == value } ?: HOT
    }
}
