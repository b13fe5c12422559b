/*
 * Holds the fixed open and close sunroof entries and maps a command to its icon.
 */
package com.garvibex.app

object SunroofMenuPolicy {
    val items = listOf(
        SunroofMenuItem("sunroofOpen", "打开天窗", R.drawable.ic_sunroof_open),
        SunroofMenuItem("sunroofClose", "关闭天窗", R.drawable.ic_sunroof_close)
    )

    /**
     * Any other command falls back to the generic sunroof icon.
     */
    fun iconForCommand(command: String): Int = when (command) {
        "sunroofOpen" -> R.drawable.ic_sunroof_open
        "sunroofClose" -> R.drawable.ic_sunroof_close
        else -> R.drawable.ic_sunroof
    }
}
