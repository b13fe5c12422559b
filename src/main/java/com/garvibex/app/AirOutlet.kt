/*
 * Defines two outlet modes, each carrying its own wire string.
 */
package com.garvibex.app

/** Air-flow outlet modes. */
enum class AirOutlet(val wireValue: String) {
    ALL(wireValue = "all"),
    WINDSHIELD(wireValue = "wshld");
}
