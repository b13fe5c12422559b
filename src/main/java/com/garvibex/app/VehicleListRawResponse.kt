/*
 * Carries a vehicle-list HTTP reply's status, raw body and auth-failure flag.
 */
package com.garvibex.app

data class VehicleListRawResponse(
    val statusCode: Int,
    val rawBody: String,
    val authenticationFailed: Boolean = false
) {
    /**
     * Any 2xx counts: 204 is true, 304 false.
     */
    val isHttpSuccessful: Boolean
        get() = statusCode in 200..299
}
