package com.garvibex.app

/**
 * 安全类指令双击确认的判定规则（纯函数，无 Android 依赖 → 可 JVM 单测）。
 *
 * 同一指令在 [WINDOW_MS] 内再点一次才构成确认。
 */
object DoubleConfirmRules {
    /** 双击确认窗口（毫秒）。超过此窗口需重新首次确认。 */
    const val WINDOW_MS = 3_000L

    /**
     * 当前点击 [command] 是否构成对上次 [pendingCommand]（于 [pendingAt]）的有效确认。
     * 条件：已有待确认 + 指令一致 + 间隔在 [0, [WINDOW_MS]] 内。
     */
    fun isConfirm(pendingCommand: String?, pendingAt: Long, command: String, now: Long): Boolean {
        if (pendingCommand == null || pendingCommand != command) return false
        val dt = now - pendingAt
        // A negative dt is rejected. Exactly 3000 ms still confirms because the range is
        // inclusive.
        return dt in 0..WINDOW_MS
    }
}
