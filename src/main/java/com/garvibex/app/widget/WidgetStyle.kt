/*
 * Reads and writes the widget's style, wallpaper mode and wallpaper revision in one private
 * SharedPreferences file, opened through the application context. The style and wallpaper getters
 * and setters coerce values: anything outside the known constants becomes STYLE_A or
 * WALLPAPER_DEFAULT. WidgetWallpaper reads the revision counter to name files and build URIs, and
 * bumps it after saving or clearing.
 */
package com.garvibex.app.widget

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

/**
 * 小组件样式 / 壁纸设置的单一入口.
 */
object WidgetStyle {
    private const val PREFS = "widget_style"
    private const val KEY_STYLE = "style"
    private const val KEY_WALLPAPER = "wallpaper"
    private const val KEY_REVISION = "revision"

    const val STYLE_A = "a"   // 素纸
    const val STYLE_D = "d"   // 沉浸
    val ALL = listOf(STYLE_A, STYLE_D)

    const val WALLPAPER_DEFAULT = "default"
    const val WALLPAPER_CUSTOM = "custom"

    /** 根据 [context] 的 uiMode 判断是否深色模式. */
    fun isNight(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    fun style(context: Context): String {
        val p = prefs(context)
        // A stored value that is not in ALL reads as STYLE_A.
        return p.getString(KEY_STYLE, STYLE_A)?.takeIf { it in ALL } ?: STYLE_A
    }

    fun setStyle(context: Context, value: String) {
        val v = if (value in ALL) value else STYLE_A
        prefs(context).edit().putString(KEY_STYLE, v).apply()
    }

    /**
     * Any value other than STYLE_D, including unknown ones, gets the STYLE_A label.
     */
    fun displayName(style: String): String = when (style) {
        STYLE_D -> "沉浸"
        else -> "素纸"
    }

    fun wallpaper(context: Context): String {
        val v = prefs(context).getString(KEY_WALLPAPER, WALLPAPER_DEFAULT)
        return if (v == WALLPAPER_CUSTOM) WALLPAPER_CUSTOM else WALLPAPER_DEFAULT
    }

    fun setWallpaper(context: Context, value: String) {
        val v = if (value == WALLPAPER_CUSTOM) WALLPAPER_CUSTOM else WALLPAPER_DEFAULT
        prefs(context).edit().putString(KEY_WALLPAPER, v).apply()
    }

    /** 壁纸"修订号": 换图或清除壁纸时 +1, 壁纸文件名和 URI 都带上它. */
    fun revision(context: Context): Int = prefs(context).getInt(KEY_REVISION, 0)

    internal fun bumpRevision(context: Context): Int {
        // Reads and increments in separate steps: 4 is stored and returned as 5. apply updates the
        // in-memory value at once, so the next revision() call already sees 5.
        val next = revision(context) + 1
        prefs(context).edit().putInt(KEY_REVISION, next).apply()
        return next
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
