/*
 * Lists the two named text profiles for Bluetooth authentication.
 */
package com.garvibex.app.bluetooth

enum class BleAuthenticationTextProfile {
    LEGACY_VERSIONED,
    ONE_PAO_V010
}
