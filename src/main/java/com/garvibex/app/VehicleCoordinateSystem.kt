/*
 * Lists the coordinate datums for positions, with UNCONFIRMED for an unset one.
 */
package com.garvibex.app

enum class VehicleCoordinateSystem {
    UNCONFIRMED,
    WGS84,
    GCJ02
}
