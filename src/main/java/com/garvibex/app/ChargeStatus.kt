package com.garvibex.app

import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

/**
 * 充电状态码：1 充电中、2 充电完成、3 充电故障、4 等待充电、5 充电中、6 预约充电，其余为未充电。
 */
object ChargeStatus {
    /** 充电状态码的中文名。 */
    fun label(state: Int): String = when (state) {
        1, 5 -> "充电中"
        2 -> "充电完成"
        3 -> "充电故障"
        4 -> "等待充电"
        6 -> "预约充电"
        else -> "未充电"
    }

    /** 车况里的充电状态码；没有或不是整数时为 null。 */
    fun state(st: JSONObject): Int? =
        listOf("chargingStatus", "chargeStatus", "chargingState", "chargeState")
            .firstNotNullOfOrNull { st.opt(it)?.takeIf { v -> v != JSONObject.NULL } }
            ?.toString()?.trim()?.toDoubleOrNull()?.toInt()

    /** 只有充电完成且电量到 100% 才算确认充满。 */
    fun fullConfirmed(chargeState: Int?, soc: Int?): Boolean =
        chargeState == 2 && soc != null && soc >= 100

    /** 慢充/快充输入任一为开即视为插枪；都没有时按充电状态判断（1-6 均需插枪）。 */
    fun gunConnected(acInput: Any?, dcInput: Any?, state: Int?): Boolean =
        isOn(acInput) || isOn(dcInput) || (state != null && state in 1..6)

    /** 电压 × 电流 算出的充电功率文本，如 "6.6 kW"；任一缺失或为 0 时为 null。 */
    fun electricalPower(voltage: Any?, current: Any?): String? {
        val v = number(voltage) ?: return null
        val a = number(current) ?: return null
        val kw = abs(v * a) / 1000.0
        if (kw <= 0.0 || !kw.isFinite()) return null
        return String.format(Locale.US, "%.1f kW", kw)
    }

    private fun isOn(value: Any?): Boolean =
        ClimateSignalValue.raw(value)?.lowercase().let { it == "1" || it == "true" || it == "on" }

    private fun number(value: Any?): Double? =
        ClimateSignalValue.raw(value)?.removeSuffix("V")?.removeSuffix("A")?.trim()?.toDoubleOrNull()
}
