/*
 * Classification of a reply to a configuration request.
 */
package com.garvibex.app.bluetooth

internal enum class BleConfigurationReply {
    IGNORED,
    ACCEPTED,
    REJECTED,
}
