/*
 * Flags the commands that need a long press: both open commands always, and trunk only while
 * isClosed. It also holds the hold time and the hint text.
 */
package com.garvibex.app

object SensitiveControlPolicy {
    const val LONG_PRESS_HOLD_DURATION_MS = 1200L

    fun isSensitiveCommand(commandName: String, isClosed: Boolean = true): Boolean {
        return when (commandName) {
            "frunkOpen", "trunkOpen" -> true
            "trunk" -> isClosed
            else -> false
        }
    }

    const val SENSITIVE_ACTION_HINT = "高敏感操作请长按1.2秒开启"
}
