/*
 * Three-way result of attempting to send a Bluetooth command.
 */
package com.garvibex.app.bluetooth

internal enum class BleCommandOutcome {
    CONFIRMED,
    NOT_SENT,
    UNKNOWN,
}
