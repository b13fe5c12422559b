/*
 * One sunshade menu entry: the command to send, its label and drawable.
 */
package com.garvibex.app

data class SunshadeMenuItem(
    val command: String,
    val label: String,
    val iconRes: Int
)
