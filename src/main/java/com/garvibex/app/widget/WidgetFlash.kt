/*
 * Holds one short-lived feedback message for the widget in SharedPreferences. write stamps it with
 * the current time, and read returns it only within TTL_MS. expire waits past that window before
 * calling VehicleWidget.render with partial = true. Each write overwrites the previous message,
 * and clear removes every stored key.
 */
package com.garvibex.app.widget

import android.content.Context

/**
 * 小组件上的一次性反馈. 写入后 [TTL_MS] 内可读到, 之后视为过期.
 *
 * [hint] 存"动作 id"(见 HINT_*), 可为 null.
 */
object WidgetFlash {
    private const val PREFS = "widget_flash"
    private const val KEY_TEXT = "text"
    private const val KEY_AT = "at"
    private const val KEY_OK = "ok"
    private const val KEY_HINT = "hint"
    const val TTL_MS = 2_000L

    const val HINT_LOCK = "lock"
    const val HINT_UNLOCK = "unlock"
    const val HINT_TRUNK_OPEN = "trunkOpen"
    const val HINT_TRUNK_CLOSE = "trunkClose"
    const val HINT_AC_ON = "acOn"
    const val HINT_AC_OFF = "acOff"

    fun write(context: Context, text: String, ok: Boolean, hint: String? = null) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_TEXT, text)
            .putLong(KEY_AT, System.currentTimeMillis())
            .putBoolean(KEY_OK, ok)
            .putString(KEY_HINT, hint)
            .apply()
    }

    /** 返回仍在 TTL 内的反馈, 过期返回 null(不清除存储). */
    fun read(context: Context): Flash? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val text = p.getString(KEY_TEXT, null) ?: return null
        val at = p.getLong(KEY_AT, 0L)
        // A missing timestamp counts as expired, and a message written 2,001 ms ago already reads
        // as null.
        if (at == 0L || System.currentTimeMillis() - at > TTL_MS) return null
        return Flash(text, p.getBoolean(KEY_OK, true), p.getString(KEY_HINT, null))
    }

    data class Flash(val text: String, val ok: Boolean, val hint: String?)

    /** 反馈过期后局部重画一次, 状态行回到常态. */
    suspend fun expire(context: Context) {
        /**
         * 2500 ms is longer than TTL_MS, so when the render runs, read returns null for this
         * message unless a newer write has landed in the meantime.
         */
        kotlinx.coroutines.delay(2500)
        runCatching { VehicleWidget.render(context, partial = true) }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
