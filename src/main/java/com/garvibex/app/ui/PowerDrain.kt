package com.garvibex.app.ui

/**
 * A power drain entry with its label, detail text and the command that turns it off.
 */
data class PowerDrain(
  val id: String,
  val label: String,
  val detail: String,
  val offCommand: String,
)
