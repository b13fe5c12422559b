/*
 * One sunroof menu entry: the command to send, its label and drawable.
 */
package com.garvibex.app

data class SunroofMenuItem(
    val command: String,
    val label: String,
    val iconRes: Int
)
