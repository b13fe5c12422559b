/*
 * Holds one insurance policy and converts it to and from JSON; the expiry date is derived by
 * passing start and months to JournalDates rather than stored. fromJson reads each number through
 * its string form, so values stored as numbers or as text both load, and it returns null when the
 * start date is missing or the plan fails valid.
 */
package com.garvibex.app.journal

import org.json.JSONObject

/**
 * 一份保险：保险公司、起投日、期长（月）、保费。
 *
 * 到期日不单独存，由起投日和期长现算。
 */
data class InsurancePlan(
    val company: String = "",
    val startDate: Long,
    val months: Int = 12,
    val premium: Double = 0.0,
) {
    /**
     * Start must be positive and the term 1 to 120 months, so months = 0 or 121 rejects the whole
     * plan.
     */
    val valid: Boolean get() = startDate > 0L && months in 1..120

    fun expireDate(): Long = JournalDates.addMonths(startDate, months)

    fun remainingDays(): Int = JournalDates.daysUntil(expireDate())

    fun toJson(): JSONObject = JSONObject().apply {
        if (company.isNotBlank()) put("company", company)
        put("startDate", startDate)
        put("months", months)
        put("premium", premium)
    }

    companion object {
        /** 没有起投日或数据无效时当作没填过，返回 null。 */
        fun fromJson(raw: JSONObject?): InsurancePlan? {
            raw ?: return null
            // A missing key or unparsable text here ends parsing with null, while missing months
            // or premium fall back to 12 and 0.0.
            val start = raw.opt("startDate")?.toString()?.toLongOrNull() ?: return null
            val plan = InsurancePlan(
                company = raw.optString("company") ?: "",
                startDate = start,
                months = raw.opt("months")?.toString()?.toIntOrNull() ?: 12,
                premium = raw.opt("premium")?.toString()?.toDoubleOrNull() ?: 0.0,
            )
            return plan.takeIf { it.valid }
        }
    }
}
