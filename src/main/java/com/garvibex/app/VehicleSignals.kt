package com.garvibex.app

import org.json.JSONObject

/** 车况 JSON 里常用信号的读法（锁、车窗、行驶）。 */
object VehicleSignals {
    /** 四扇车窗的信号键（1 = 开）与名称。 */
    private val WINDOWS = listOf(
        "driverWindowStatus" to "主驾车窗",
        "rightFrontWindowStatus" to "副驾车窗",
        "leftRearWindowStatus" to "左后车窗",
        "rightRearWindowStatus" to "右后车窗",
    )

    /** true/1/on 为真，false/0/off 为假，其余为 null。 */
    fun bool(value: Any?): Boolean? = ClimateSignalValue.boolean(value)

    /** 主驾门锁：1 已锁，0 未锁，没有该信号为 null。 */
    fun locked(st: JSONObject): Boolean? = bool(st.opt("driverDoorLockStatus"))

    /** 车速超过 0.5 km/h 或挂在 D/R 挡且有车速即为行驶中；车速与挡位都没有时为 null。 */
    fun isDriving(st: JSONObject): Boolean? {
        val speed = DrivingStateRules.parseSpeed(ClimateSignalValue.raw(st.opt("speed")))
        val gear = DrivingStateRules.normalizeGear(ClimateSignalValue.raw(st.opt("gearStatus")))
        if (speed == null && gear == null) return null
        return speed != null && speed > DrivingStateRules.MOVING_THRESHOLD_KMH && gear != "P"
    }

    fun hasWindowTelemetry(st: JSONObject, @Suppress("UNUSED_PARAMETER") carType: String): Boolean =
        WINDOWS.any { (key, _) -> bool(st.opt(key)) != null }

    fun openWindowLabels(st: JSONObject, @Suppress("UNUSED_PARAMETER") carType: String): List<String> =
        WINDOWS.filter { (key, _) -> bool(st.opt(key)) == true }.map { it.second }
}
