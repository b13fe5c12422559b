/*
 * Maps a position to one of twenty preset avatar drawable resource IDs, clamping out-of-range
 * positions so a lookup never throws.
 */
package com.garvibex.app.ui

import com.garvibex.app.R

object AvatarCatalog {
    /**
     * Order matters, because stored preset indices refer to positions in this list.
     */
    val presets: List<Int> = listOf(
        R.drawable.avatar_01,
        R.drawable.avatar_02,
        R.drawable.avatar_03,
        R.drawable.avatar_04,
        R.drawable.avatar_05,
        R.drawable.avatar_06,
        R.drawable.avatar_07,
        R.drawable.avatar_08,
        R.drawable.avatar_09,
        R.drawable.avatar_10,
        R.drawable.avatar_11,
        R.drawable.avatar_12,
        R.drawable.avatar_13,
        R.drawable.avatar_14,
        R.drawable.avatar_15,
        R.drawable.avatar_16,
        R.drawable.avatar_17,
        R.drawable.avatar_18,
        R.drawable.avatar_19,
        R.drawable.avatar_20,
    )

    /**
     * An index of -3 yields the first drawable and 25 yields the last.
     */
    fun drawableAt(index: Int): Int = presets[index.coerceIn(0, presets.lastIndex)]

    val count: Int
        get() = presets.size

    const val DEFAULT_INDEX = 0
}
