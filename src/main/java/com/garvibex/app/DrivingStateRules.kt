/*
 * Turns raw gear text, speed and charge state into the single driving badge for the vehicle
 * overview, and provides helpers that parse and format speed and describe the remaining charge
 * time. badge normalizes the gear, filters the speed, then returns the first match among the
 * moving, charging, shut-down and per-gear cases.
 */
package com.garvibex.app

import java.util.Locale

/**
 * 行驶/挡位/充电 中文化推导规则（纯函数，无 Android 依赖 → 可 JVM 单测）。
 */
object DrivingStateRules {

    /** 判定「行驶中」的速度阈值（km/h，速度需大于此值）。 */
    const val MOVING_THRESHOLD_KMH = 0.5

    /** 显示充电标识的充电状态码（标签取自 ChargeStatus，3 显示为警告）。 */
    private val CHARGE_STATES = setOf(1, 2, 3, 4, 6)

    /**
     * 推导车况总览行驶状态标识。优先级：行驶中 > 充电状态 > 停车状态。
     *
     * 熄火时只有 D/R 挡才按速度判定行驶中；P 挡始终不算行驶中。
     *
     * @param gearStatus 原始挡位文本，如 "N" / "R" / "0".. 或 "PARK" 等，null=未知
     * @param speedKmh 行驶速度（km/h），null=未知/不显示
     * @param chargeState 充电状态码（见 [CHARGE_STATES]），null=未知
     * @param chargeRemainMinutes 充满剩余分钟（仅充电中可用），null 时用 [chargeTimeLeft]
     * @param chargeTimeLeft 原文距满充时长，null 不显示
     * @param isShutDown true=熄火；非行驶中时直接驻车语义
     */
    fun badge(
        gearStatus: String?,
        speedKmh: Double?,
        chargeState: Int? = null,
        chargeRemainMinutes: Int? = null,
        chargeTimeLeft: String? = null,
        isShutDown: Boolean = false,
    ): DrivingBadge? {
        val gear = normalizeGear(gearStatus)
        // Negative, NaN or infinite speeds become unknown, so they mark the car neither moving nor
        // parked.
        val speed = speedKmh?.takeIf { it.isFinite() && it >= 0.0 }
        // 熄火时只有 D/R 挡才认可速度判定行驶中
        val canTrustKeepMovingActive = gear == "D" || gear == "R" || !isShutDown
        // P always blocks moving. The speed must strictly exceed 0.5, so exactly 0.5 km/h is not
        // moving.
        val movingActive = canTrustKeepMovingActive && gear != "P" && speed != null && speed > MOVING_THRESHOLD_KMH
        // 熄火且非 P 挡时不显示挡位
        val parkedByState = if (isShutDown && gear != "P") null else gear
        if (movingActive) {
            val detail = formatSpeed(speed!!)
            return if (gear == "R") DrivingBadge("倒车", detail, gear, DrivingTone.REVERSING)
            else DrivingBadge("行驶中", detail, gear, DrivingTone.MOVING)
        }
        // 充电
        if (chargeState != null && chargeState in CHARGE_STATES) {
            // State 3 takes the warning tone. When shut down outside P, the gear is left blank.
            return DrivingBadge(
                label = ChargeStatus.label(chargeState),
                detail = chargeDetail(chargeState, chargeRemainMinutes, chargeTimeLeft),
                gear = parkedByState,
                tone = if (chargeState == 3) DrivingTone.WARNING else DrivingTone.CHARGING,
            )
        }
        // 停车/驻车
        if (isShutDown) return DrivingBadge("已驻车", gear = parkedByState, tone = DrivingTone.PARKED)
        // Reached only when not shut down. With no recognizable gear and no valid speed, no badge
        // is returned.
        if (gear == null) {
            // 挡位未知但有有效速度（未达行驶阈值）时视为已驻车
            return if (speed != null) DrivingBadge("已驻车", tone = DrivingTone.PARKED) else null
        }
        // Running below the threshold: D shows as ready and R as reversing.
        return when (gear) {
            "P" -> DrivingBadge("已驻车", gear = gear, tone = DrivingTone.PARKED)
            "N" -> DrivingBadge("空挡", gear = gear, tone = DrivingTone.PARKED)
            "D" -> DrivingBadge("待行", gear = gear, tone = DrivingTone.PARKED)
            "R" -> DrivingBadge("倒车", gear = gear, tone = DrivingTone.REVERSING)
            else -> null
        }
    }

    /** 解析原始车速文本（"86.5 km/h"/"0 km/h"）→ 数值，非法返回 null。 */
    fun parseSpeed(raw: String?): Double? {
        // Example: " 86.5 km/h " yields 86.5; "86.5 kmh" keeps its suffix and yields null.
        val v = raw?.trim()?.removeSuffix("km/h")?.trim()?.toDoubleOrNull() ?: return null
        return v.takeIf { it.isFinite() }
    }

    /** 车速中文化展示（带单位）："86.5 km/h"。整数不留小数位。 */
    fun formatSpeed(kmh: Double): String =
        if (kmh % 1.0 == 0.0) "%.0f km/h".format(Locale.CHINA, kmh) else "%.1f km/h".format(Locale.CHINA, kmh)

    /**
     * 把各种车端挡位写法统一成单字母 P/D/N/R：兼容「0」=P、「2」=N、「1」=R、「3」=D 等数字表示，
     * 以及「停车」「驻车」「空挡」等中文。无法识别返回 null。
     */
    fun normalizeGear(gearStatus: String?): String? = when (gearStatus?.trim()?.uppercase()) {
        "P", "PARK", "停车", "驻车", "P挡" -> "P"
        "D", "DRIVE", "前进", "D挡" -> "D"
        "N", "NEUTRAL", "空挡", "N挡" -> "N"
        "R", "REVERSE", "倒车", "R挡" -> "R"
        "0" -> "P"
        "1" -> "R"
        "2" -> "N"
        "3" -> "D"
        else -> null
    }


    /** 充电中附加文案：「剩 1 小时 20 分钟」（仅 state=1）。minutes 优先；无则用 timeLeft 原文。 */
    fun chargeDetail(chargeState: Int?, remainMinutes: Int?, timeLeft: String?): String? {
        // States 2, 3, 4 and 6 get a label but no remaining time.
        if (chargeState != 1) return null
        if (remainMinutes != null) {
            return when {
                remainMinutes <= 0 -> "即将充满"
                remainMinutes < 60 -> "剩 $remainMinutes 分钟"
                // Example: 120 minutes gives two hours, 80 gives one hour 20 minutes, and zero or
                // below reads as nearly full.
                remainMinutes % 60 == 0 -> "剩 ${remainMinutes / 60} 小时"
                else -> "剩 ${remainMinutes / 60} 小时 ${remainMinutes % 60} 分钟"
            }
        }
        // 无分钟数时用 timeLeft 原文
        timeLeft?.trim()?.takeIf { it.isNotEmpty() }?.let { return "剩 $it" }
        return null
    }
}
