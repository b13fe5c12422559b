/*
 * Exception with optional HTTP status, timing, retry count and category code.
 */
package com.garvibex.app

class ApiException(
    message: String,
    val httpStatus: Int? = null,
    val durationMs: Long? = null,
    val retryCount: Int = 0,
    val code: String = "api"
) : Exception(message)
