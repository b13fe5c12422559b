/*
 * Typed outcomes of BLE exchanges: authentication with lock state, command results, reconnect
 * credentials, and an Unknown case.
 */
package com.garvibex.app.bluetooth

sealed interface BleResponse {
    class Authenticated(
        val lockState: String,
    ) : BleResponse

    class CommandResult(
        val identifier: String,
        val result: String?,
    ) : BleResponse {
        /**
         * True only for identifier "3" with result "0" or "00"; a null result gives false.
         */
        fun confirmsConfiguration(): Boolean =
            identifier == "3" && (result == "0" || result == "00")
    }

    data class ReconnectCredential(
        val credential: BleReconnectCredential,
    ) : BleResponse

    data object Unknown : BleResponse
}
