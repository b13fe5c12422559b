/*
 * Models a recurring service interval from the last service date and odometer reading. The mode
 * decides whether time, distance or both apply. nextDate and nextKm return null for whichever
 * dimension the mode turns off, and that null carries through the remaining-days, remaining-km and
 * fraction helpers. fromJson fills defaults and returns null for any plan that fails valid.
 */
package com.garvibex.app.journal

import org.json.JSONObject

/** 一项「保养」的规划：上次做于 [lastDate]/该刻里程 [lastKm]；周期 = 每 [months] 个月 或 每 [km] 公里。 */
data class MaintenancePlan(
    val mode: Mode = Mode.BOTH,
    val lastDate: Long,
    val lastKm: Double,
    val months: Int,
    val km: Double,
) {
    enum class Mode(
        val id: String,
        val label: String,
    ) {
        TIME("time", "按时间"),
        KM("km", "按里程"),
        BOTH("both", "都提醒"),
        ;

        companion object {
            /**
             * An unknown or empty id falls back to BOTH, so a missing "mode" in fromJson means
             * both reminders.
             */
            fun byId(id: String): Mode = entries.firstOrNull { it.id == id } ?: BOTH
        }
    }

    /**
     * lastKm is not checked, and km may be 0, which later makes remainingKmFraction null.
     */
    val valid: Boolean get() = lastDate > 0 && months in 1..120 && km >= 0

    fun nextDate(): Long? = if (mode == Mode.KM) null else JournalDates.addMonths(lastDate, months)

    fun nextKm(): Double? = if (mode == Mode.TIME) null else lastKm + km

    fun remainingDays(): Int? = nextDate()?.let { JournalDates.daysUntil(it) }

    /**
     * Example: lastKm 20000 and km 10000 give a target of 30000, so at 28500 this returns 1500.
     * The result goes negative once the target is passed.
     */
    fun remainingKm(currentKm: Double?): Double? = nextKm()?.let { cur -> currentKm?.let { cur - it } }

    /** 剩余天数占周期（按平均月长折算）的比例；无日期目标或周期不为正 → null。 */
    fun remainingDaysFraction(): Double? =
        remainingDays()?.let { days ->
            val period = months * AVG_DAYS_PER_MONTH
            // Example: 6 months gives a period of 182.625 days, so 45 days left gives about 0.246.
            if (period > 0.0) days / period else null
        }

    /** 里程维度的剩余占比；TIME 模式、缺现时里程或周期里程不为正 → null。 */
    fun remainingKmFraction(currentKm: Double?): Double? =
        remainingKm(currentKm)?.let { left -> if (km > 0.0) left / km else null }

    fun toJson(): JSONObject = JSONObject().apply {
        put("mode", mode.id)
        put("lastDate", lastDate)
        put("lastKm", lastKm)
        put("months", months)
        put("km", km)
    }

    companion object {
        fun fromJson(raw: JSONObject?): MaintenancePlan? {
            if (raw == null) return null
            // Each field is read through toString, so numbers stored as strings also parse. A
            // missing or unparseable lastDate drops the plan.
            val date = raw.opt("lastDate")?.toString()?.toLongOrNull() ?: return null
            // Defaults are 0 for lastKm, 12 months and 10000 km, and takeIf returns null when the
            // result is not valid.
            return MaintenancePlan(
                mode = Mode.byId(raw.optString("mode")),
                lastDate = date,
                lastKm = raw.opt("lastKm")?.toString()?.toDoubleOrNull() ?: 0.0,
                months = raw.opt("months")?.toString()?.toIntOrNull() ?: 12,
                km = raw.opt("km")?.toString()?.toDoubleOrNull() ?: 10_000.0,
            ).takeIf { it.valid }
        }

        /** 365.25 天 / 12 个月。 */
        private const val AVG_DAYS_PER_MONTH = 30.4375
    }
}
