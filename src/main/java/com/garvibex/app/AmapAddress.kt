/*
 * Holds a formatted address with optional city and adcode, defaulting to null.
 */
package com.garvibex.app

data class AmapAddress(
    val formatted: String,
    val city: String? = null,
    val adcode: String? = null,
)
