/*
 * Three-state trunk status that round-trips through a nullable Boolean for persistence, with null
 * standing for UNKNOWN.
 */
package com.garvibex.app

enum class TrunkState {
    UNKNOWN,
    CLOSED,
    OPEN;

    fun persistedValue(): Boolean? = when (this) {
        OPEN -> true
        CLOSED -> false
        UNKNOWN -> null
    }

    companion object {
        fun fromPersisted(value: Boolean?): TrunkState = when (value) {
            true -> OPEN
            false -> CLOSED
            null -> UNKNOWN
        }
    }
}
