/*
 * Persists a per-command flag saying whether a command needs a second confirmation. The flags are
 * stored as private preferences under "need_" plus the command. The known commands come from
 * ConfirmAction, so list, count and summary results follow its declaration order.
 */
package com.garvibex.app

import android.content.Context

object ConfirmActions {

    private const val PREFS = "confirm_actions"
    private const val KEY_PREFIX = "need_"

    fun isEnabled(context: Context, command: String?): Boolean {
        if (command.isNullOrBlank()) return false
        // Unset keys default to false, so a command needs no confirmation until someone enables
        // it.
        return prefs(context).getBoolean(KEY_PREFIX + command, false)
    }

    // 可二次确认的指令（与 ConfirmAction 一致，直接派生）
    private val COMMANDS: List<String> get() = ConfirmAction.entries.map { it.command }

    /**
     * Accepts any command, but enabled, enabledCount and summary only look at ConfirmAction
     * commands.
     */
    fun setEnabled(context: Context, command: String, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_PREFIX + command, on).apply()
    }

    /** 返回当前已开启二次确认的指令集合（顺序稳定） */
    fun enabled(context: Context): Set<String> =
        COMMANDS.filter { isEnabled(context, it) }.toSet()

    fun enabledCount(context: Context): Int = COMMANDS.count { isEnabled(context, it) }

    /** 全选 / 全不选 */
    fun setAll(context: Context, on: Boolean) {
        // One editor and one apply write every flag together.
        val editor = prefs(context).edit()
        COMMANDS.forEach { editor.putBoolean(KEY_PREFIX + it, on) }
        editor.apply()
    }

    /** 摘要文字 */
    fun summary(context: Context): String {
        val on = ConfirmAction.entries.filter { isEnabled(context, it.command) }
        if (on.isEmpty()) return "默认点一次就下发，点此勾选要二次确认的指令"
        val titles = on.take(3).map { it.title }
        // With five enabled commands, three titles are shown and then the count suffix.
        val extra = if (on.size > 3) "等 ${on.size} 项" else ""
        return "已开启：" + titles.joinToString("、") + extra
    }

    /**
     * Using the application context keeps the preferences from holding a reference to the caller's
     * context.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
