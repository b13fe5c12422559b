package com.garvibex.app

/**
 * 预约的星期集合（1-6 为周一至周六，7 为周日）转成车端的 7 位开关串。
 * 顺序与车端 days 列一致：从周日开始（0=周日 … 6=周六），如每天为 "1,1,1,1,1,1,1"。
 */
object ChargePlanCyclesHelper {
    /** 没有有效的星期时返回 null。 */
    fun toVehicleMask(days: Set<Int>): String? {
        if (days.none { it in 1..7 }) return null
        return ChargeSchedule.WEEKDAY_ORDER.joinToString(",") { if (it in days) "1" else "0" }
    }
}
