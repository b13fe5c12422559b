/*
 * The enum order puts the day tab first, then the night tab.
 */
package com.garvibex.app.ui

/** 日间/夜间两个页签及各自的主题列表。 */
enum class ThemeTab(val label: String, val themes: List<SeasonTheme>) {
    DAY("日间", SeasonThemes.DAY),
    /**
     * This is the same night list that ThemeResolver.poolOf draws shuffles from.
     */
    NIGHT("夜间", SeasonThemes.NIGHT_ALL),
}
