/*
 * Bundles a command id, JSON state text and display label for one control action.
 */
package com.garvibex.app

data class ControlCommand(
    val cmdid: String,
    val stateJson: String,
    val label: String
)
