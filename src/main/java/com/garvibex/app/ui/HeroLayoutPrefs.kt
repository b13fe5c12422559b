/*
 * Reads and writes the chosen home hero layout as its id string, in the private SharedPreferences
 * file that the naming settings also use.
 */
package com.garvibex.app.ui

import android.content.Context

/** 持久化首页展厅布局偏好（纯本地）。复用 naming shared_prefs 文件。 */
object HeroLayoutPrefs {
    private const val PREFS = "garvibex_naming"
    private const val KEY = "hero_layout"

    /**
     * A missing key yields null, which fromId maps to the default layout.
     */
    fun load(context: Context): HeroLayout =
        HeroLayout.fromId(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null),
        )

    fun save(context: Context, layout: HeroLayout) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, layout.id).apply()
    }
}
