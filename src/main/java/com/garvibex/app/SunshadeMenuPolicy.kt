/*
 * Holds the fixed open and close sunshade entries and maps a command to its icon.
 */
package com.garvibex.app

object SunshadeMenuPolicy {
    val items = listOf(
        SunshadeMenuItem("sunshadeOpen", "打开遮阳帘", R.drawable.ic_sunshade_open),
        SunshadeMenuItem("sunshadeClose", "关闭遮阳帘", R.drawable.ic_sunshade_close)
    )

    /**
     * Any other command falls back to the generic sun icon.
     */
    fun iconForCommand(command: String): Int = when (command) {
        "sunshadeOpen" -> R.drawable.ic_sunshade_open
        "sunshadeClose" -> R.drawable.ic_sunshade_close
        else -> R.drawable.ic_phosphor_sun
    }
}
