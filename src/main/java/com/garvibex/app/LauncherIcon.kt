/*
 * Switches the launcher icon between two styles by enabling one of this package's activity-alias
 * components and disabling the other through PackageManager. current reads only the official
 * alias, and any state other than explicitly enabled, including default or a failed lookup, counts
 * as steering. ensureApplied compares that with the requested style and calls apply on a mismatch.
 * Unknown style names are treated as steering.
 */
package com.garvibex.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * 桌面图标风格切换：用 PackageManager 启用/禁用对应的 activity-alias。
 */
object LauncherIcon {

    // 风格名 → 对应的 alias 类名（相对包名）
    const val ALIAS_STEERING = ".LauncherSteering"
    /**
     * Both are relative to the package name and joined to it in component.
     */
    const val ALIAS_OFFICIAL = ".LauncherOfficial"

    const val STYLE_STEERING = "steering"
    const val STYLE_OFFICIAL = "official"

    fun allStyles(): List<String> = listOf(STYLE_STEERING, STYLE_OFFICIAL)

    fun displayName(style: String): String = when (style) {
        STYLE_STEERING -> "方向盘"
        STYLE_OFFICIAL -> "官方 Logo"
        else -> "方向盘"
    }

    fun desc(style: String): String = when (style) {
        STYLE_STEERING -> "通用方向盘图形，不带任何品牌标识"
        STYLE_OFFICIAL -> "吉利官方标志，与官网一致"
        else -> "通用方向盘图形，不带任何品牌标识"
    }

    private fun component(context: Context, style: String): ComponentName {
        val alias = if (style == STYLE_OFFICIAL) ALIAS_OFFICIAL else ALIAS_STEERING
        return ComponentName(context.packageName, context.packageName + alias)
    }

    /** 当前启用的风格（根据 alias 状态判断），默认方向盘。 */
    fun current(context: Context): String {
        // A default state means the manifest setting, yet it reads as steering here.
        val offState = try {
            context.packageManager.getComponentEnabledSetting(component(context, STYLE_OFFICIAL))
        } catch (_: Throwable) {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        }
        return if (offState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) STYLE_OFFICIAL else STYLE_STEERING
    }

    /** 切换到指定风格（启用目标、禁用另一个；不重启进程）。 */
    fun apply(context: Context, style: String): Boolean {
        val target = if (style == STYLE_OFFICIAL) STYLE_OFFICIAL else STYLE_STEERING
        val other = if (target == STYLE_OFFICIAL) STYLE_STEERING else STYLE_OFFICIAL
        val pm = context.packageManager
        return try {
            // Enabling the target first means the two calls never leave both aliases disabled at
            // once.
            pm.setComponentEnabledSetting(
                component(context, target),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            pm.setComponentEnabledSetting(
                component(context, other),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
            // False if either call throws, possibly after the first has already taken effect,
            // leaving both aliases enabled.
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** 若指定风格与实际启用不一致，重新应用该风格。 */
    fun ensureApplied(context: Context, style: String) {
        val cur = current(context)
        if (cur != style) {
            // An unknown style never equals current, so it is applied as steering on every call;
            // the Boolean result is ignored.
            try { apply(context, style) } catch (_: Throwable) {}
        }
    }
}
