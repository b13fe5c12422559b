/*
 * Decides whether a quick button counts as busy by matching its name against the id of the running
 * command. Grouped buttons match on a prefix or on a fixed pair of ids, and all other buttons need
 * exact equality. A null or blank active command means nothing is running.
 */
package com.garvibex.app

/**
 * 只表达命令本身的执行状态。
 */
internal object QuickCommandExecutionPolicy {
    fun isCommandInProgress(commandName: String, activeCmd: String?): Boolean {
        if (activeCmd.isNullOrBlank()) return false
        return when (commandName) {
            "fridge" ->
                activeCmd.startsWith("fridge")

            "trunk" ->
                activeCmd == "trunkOpen" || activeCmd == "trunkClose"

            "batteryPreheat" ->
                activeCmd == "batteryPreheat" || activeCmd == "batteryPreheatOff"

            "unlock" ->
                activeCmd == "unlock"

            "lock" ->
                activeCmd == "lock"

            "sentry" ->
                activeCmd.startsWith("sentry")

            "windowGroup" ->
                activeCmd.startsWith("window")

            "sunroofGroup" ->
                activeCmd.startsWith("sunroof")

            "sunshadeGroup" ->
                activeCmd.startsWith("sunshade")

            else ->
                activeCmd == commandName
        }
    }
}
