/*
 * Grades one check item, and worst reduces a list to its most severe grade, giving GOOD when the
 * list is empty.
 */
package com.garvibex.app.ui

/** 单条体检项的等级。 */
enum class HealthLevel {
    GOOD, WARNING, CRITICAL;

    companion object {
        fun worst(levels: List<HealthLevel>): HealthLevel = when {
            levels.any { it == CRITICAL } -> CRITICAL
            levels.any { it == WARNING } -> WARNING
            else -> GOOD
        }
    }
}
