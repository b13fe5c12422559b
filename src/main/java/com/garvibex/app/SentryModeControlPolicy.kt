/*
 * Maps the current sentry state to a toggle command and a label, and checks telemetry against the
 * requested state. It also reads a query's success marker and refuses to switch sentry on from a
 * shared account.
 */
package com.garvibex.app

import org.json.JSONObject

object SentryModeControlPolicy {
    const val SUB_ACCOUNT_UNSUPPORTED_MESSAGE = "当前子账号不支持开启哨兵操作"

    fun activeLabel(currentEnabled: Boolean?): String? {
        return if (currentEnabled == true) "哨兵已开" else null
    }

    fun targetEnabled(commandName: String): Boolean? {
        return when (commandName) {
            "sentryOn" -> true
            "sentryOff" -> false
            else -> null
        }
    }

    fun commandName(currentEnabled: Boolean?): String {
        return if (currentEnabled == true) "sentryOff" else "sentryOn"
    }

    fun isConfirmed(targetEnabled: Boolean, telemetryEnabled: Boolean?): Boolean {
        return telemetryEnabled == targetEnabled
    }

    fun querySucceeded(result: Any?, code: Any?): Boolean {
        // result wins over code when both are present, and JSON null counts as absent; with no
        // marker at all the query counts as failed.
        val marker = when {
            result != null && result != JSONObject.NULL -> result.toString()
            code != null && code != JSONObject.NULL -> code.toString()
            else -> return false
        }
        return marker == "0"
    }

    /**
     * A shared account may still turn sentry off; only the request to turn it on is refused.
     */
    fun canOperateSentry(isSharedAccount: Boolean, targetOn: Boolean): Boolean {
        return !isSharedAccount || !targetOn
    }
}
