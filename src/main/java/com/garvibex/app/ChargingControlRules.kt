package com.garvibex.app

import org.json.JSONObject

/** 充电枪解锁 / 开始充电 / 停止充电 的结果判定与文案。 */
object ChargingControlRules {
    private val OK = setOf("0", "200")
    private val CHARGING = setOf(1, 5)

    /** 控制结果：先看 result，再看 code，最后看 data 里的 result；为 0 或 200 即已确认。 */
    fun queryConfirmed(result: Any?, code: Any?, data: Any?): Boolean {
        val raw = listOf(result, code, (data as? JSONObject)?.opt("result"))
            .firstOrNull { it != null && it != JSONObject.NULL } ?: return false
        return raw.toString().trim() in OK
    }

    /** 车况里的充电状态是否已是指令想要的结果。 */
    fun telemetryMatches(commandName: String, chargeState: Int): Boolean = when (commandName) {
        "startCharging" -> chargeState in CHARGING
        "stopCharging" -> chargeState !in CHARGING
        else -> false
    }

    fun resultMessage(commandName: String, success: Boolean, chargeState: Int?): String {
        val action = when (commandName) {
            "unlockCharger" -> "充电枪解锁"
            "startCharging" -> "开始充电"
            "stopCharging" -> "停止充电"
            else -> "充电指令"
        }
        if (success) return "${action}成功"
        val now = chargeState?.let { "，当前${ChargeStatus.label(it)}" }.orEmpty()
        return "${action}未确认$now，请在车辆上查看"
    }
}
