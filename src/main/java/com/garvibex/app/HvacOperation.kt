/*
 * Enumerates climate-control operations, from power on and off to deodorizing.
 */
package com.garvibex.app

enum class HvacOperation {
    ON,
    OFF,
    FAST_COOL,
    FAST_HEAT,
    DEODORIZE,
}
