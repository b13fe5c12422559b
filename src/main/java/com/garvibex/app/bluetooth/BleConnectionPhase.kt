/*
 * Connection lifecycle stages, from idle through authentication and configuration to ready.
 */
package com.garvibex.app.bluetooth

enum class BleConnectionPhase {
    IDLE,
    SCANNING,
    CONNECTING,
    DISCOVERING,
    SUBSCRIBING,
    AUTHENTICATING,
    CONFIGURING,
    READY,
    SENDING,
    FAILED,
}
