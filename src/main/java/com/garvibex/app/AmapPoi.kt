/*
 * Holds one point of interest: identity, name, address, city and coordinates.
 */
package com.garvibex.app

data class AmapPoi(
    val id: String,
    val name: String,
    val address: String,
    val city: String,
    val latitude: Double,
    val longitude: Double,
)
