/*
 * Pairs a coordinate pair with the location source it came from.
 */
package com.garvibex.app

data class SelectedCoordinatePair(
    val pair: CoordinatePair,
    val source: VehicleLocationSource,
)
