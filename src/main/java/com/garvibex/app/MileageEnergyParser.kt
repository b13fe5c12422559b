package com.garvibex.app

import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object MileageEnergyParser {
    private const val MAX_VALUE = 1_000_000_000_000.0

    fun parseRecent(response: JSONObject): MileageEnergySummary? {
        if (isBusinessFailure(response)) return null
        val data = response.optJSONObject("data") ?: return null
        val daily = mutableListOf<DailyMileage>()
        val detail = data.optJSONArray("detail")
        if (detail != null) {
            for (index in 0 until detail.length()) {
                val item = detail.optJSONObject(index) ?: continue
                // Entries with a missing, JSON null or blank day are skipped rather than failing
                // the whole list.
                val day = item.opt("day")?.takeIf { it != JSONObject.NULL }?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: continue
                // Numeric strings are accepted, and out-of-range values drop the entry.
                val mileage = item.opt("accumulatedMileage")?.toString()?.toDoubleOrNull()
                    ?.takeIf { finiteNonNegative(it) } ?: continue
                daily.add(DailyMileage(day, mileage))
            }
        }
        val summary = MileageEnergySummary(
            totalMileageKm = firstNumber(data, totalMileageKeys),
            recentDays = daily.takeLast(7),
            cumulativeEnergyKwh = firstNumber(data, setOf("totalenergy", "totalEnergy")),
            ownershipDays = firstNumber(data, ownershipDaysKeys)?.toInt() ?: nestedOwnershipDays(data),
            capturedAt = System.currentTimeMillis()
        )
        // Returns null when no field could be parsed.
        return summary.takeIf { it.hasAny }
    }

    private fun nestedOwnershipDays(data: JSONObject): Int? {
        val leaves = mutableListOf<Pair<String, String>>()
        collectLeaves(data, "", leaves)
        return pick(leaves, ownershipDaysKeys)?.toInt()
    }

    fun parseLifetime(response: JSONObject): MileageEnergySummary? {
        if (isBusinessFailure(response)) return null
        val leaves = mutableListOf<Pair<String, String>>()
        collectLeaves(response, "", leaves)
        val summary = MileageEnergySummary(
            totalMileageKm = pick(leaves, totalMileageKeys),
            overallConsumption = pick(leaves, overallKeys),
            cumulativeEnergyKwh = pick(leaves, cumulativeEnergyKeys),
            ownershipDays = pick(leaves, ownershipDaysKeys)?.toInt(),
            cumulativeFuelLiters = pick(leaves, cumulativeFuelKeys),
            overallFuelPer100 = pick(leaves, overallFuelKeys),
            capturedAt = System.currentTimeMillis()
        )
        return summary.takeIf { it.hasAny }
    }

    fun dayLabel(day: String): String {
        val parts = day.trim().split("-", "/")
        // Fewer than three parts, or a non-numeric month or day, returns the trimmed input
        // unchanged.
        if (parts.size < 3) return day.trim()
        val month = parts[1].toIntOrNull() ?: return day.trim()
        val date = parts[2].toIntOrNull() ?: return day.trim()
        val today = LocalDate.now()
        // A bad year or an impossible date still yields month/day, with leading zeros dropped
        // ("05" becomes 5).
        val parsed = runCatching { LocalDate.of(parts[0].toInt(), month, date) }.getOrNull() ?: return "$month/$date"
        return when (parsed) {
            today -> "今天"
            today.minusDays(1) -> "昨天"
            else -> "$month/$date"
        }
    }

    private fun pick(leaves: List<Pair<String, String>>, keys: Set<String>): Double? {
        // Takes the first leaf whose last key matches, in keys() iteration order. If that value is
        // not a number, the result is null and later matches are not tried. Array indexes are
        // stripped, so "list[0].total_mileage" matches "totalmileage".
        val path = leaves.firstOrNull { normalize(lastKey(it.first)) in keys }?.first ?: return null
        return leaves.firstOrNull { it.first == path }?.second?.toDoubleOrNull()?.takeIf { finiteNonNegative(it) }
    }

    private fun firstNumber(obj: JSONObject, keys: Set<String>): Double? {
        for (key in obj.keys()) {
            if (normalize(key) in keys) {
                // Unlike pick, a non-numeric match is skipped and the next matching key is tried.
                val number = obj.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.toDoubleOrNull()?.takeIf { finiteNonNegative(it) }
                if (number != null) return number
            }
        }
        return null
    }

    private fun finiteNonNegative(value: Double): Boolean {
        // Accepts only values in [0, 1e12); NaN, infinities and negatives are rejected.
        return value.isFinite() && value >= 0.0 && value < MAX_VALUE
    }

    private fun collectLeaves(value: Any?, path: String, out: MutableList<Pair<String, String>>) {
        when (value) {
            is JSONObject -> for (key in value.keys()) {
                // Keys are matched as case-insensitive substrings and their whole subtree is
                // dropped, so a key like "signal" is excluded too.
                if (sensitiveKey.containsMatchIn(key)) continue
                val child = value.opt(key)
                val childPath = if (path.isBlank()) key else "$path.$key"
                when (child) {
                    null, JSONObject.NULL -> Unit
                    is JSONObject, is JSONArray -> collectLeaves(child, childPath, out)
                    else -> out.add(childPath to child.toString())
                }
            }
            is JSONArray -> for (index in 0 until value.length()) collectLeaves(value.opt(index), "$path[$index]", out)
        }
    }

    private fun isBusinessFailure(response: JSONObject): Boolean {
        val result = response.opt("result")?.takeIf { it != JSONObject.NULL }?.toString()
        val code = response.opt("code")?.takeIf { it != JSONObject.NULL }?.toString()
        val success = response.opt("success")
        // A missing result, code or success counts as success. Only values present and outside
        // "0"/"200", or success false, fail.
        return (result != null && result !in setOf("0", "200")) ||
            (code != null && code !in setOf("0", "200")) ||
            (success is Boolean && !success)
    }

    /**
     * "Total_Mileage" and "total-mileage" both normalize to "totalmileage".
     */
    private fun normalize(value: String) = value.lowercase(Locale.ROOT).replace(Regex("[_\\-\\s]"), "")
    private fun lastKey(path: String) = path.substringAfterLast('.').substringBefore('[')
    private val sensitiveKey = Regex("(token|cookie|authorization|password|secret|sign|device|imei|vin|phone|mobile|account|longitude|latitude|address|location)", RegexOption.IGNORE_CASE)
    private val overallKeys = setOf("comprehensiveenergyconsumption", "overallenergyconsumption", "averageenergyconsumption", "energyconsumptionper100km", "energyconsumption")
    private val totalMileageKeys = setOf("totalmileage", "totalmile", "mileagetotal", "totaldrivingmileage")
    private val cumulativeEnergyKeys = setOf("cumulativeenergy", "totalenergy", "totalenergyconsumption", "energytotal")
    private val overallFuelKeys = setOf("fuelconsumptionper100km", "averagefuelconsumption", "overallfuelconsumption", "fuelconsumption", "avefuelconsumption", "fuelper100km")
    private val cumulativeFuelKeys = setOf("cumulativefuel", "totalfuel", "totalfuelfuelconsumption", "fueltotal", "cumulativefuelconsumption")
    private val ownershipDaysKeys = setOf("ownershipdays", "dayssincepurchase", "pickupdays", "deliverydays", "carage", "takecardays", "usagedays", "holddays", "owneddays", "ownerdays", "drivingdays", "purchasedays", "daysowned", "useday")
}
