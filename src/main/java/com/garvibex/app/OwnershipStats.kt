/*
 * Checks vehicle ownership figures (days owned, distance, energy, fuel, consumption) against fixed
 * plausibility bounds and formats them as display text. Any value that is absent, non-finite or
 * out of range becomes null instead of text. currentKm prefers a distance parsed from status text
 * and only then uses the energy distance. fuelLine and energyLine each join two optional figures
 * into one line and drop whichever half failed its check. Numbers are formatted with Locale.CHINA,
 * using grouping separators for whole numbers and one decimal place for rates.
 */
package com.garvibex.app

import java.util.Locale
import kotlin.math.roundToLong

/**
 * Formatting helpers for ownership statistics display.
 */
object OwnershipStats {
    private const val MAX_DAYS = 14_600 // 40y
    private const val MAX_KM = 2_000_000.0
    private const val MAX_KWH = 1_000_000.0
    private const val MAX_LITERS = 2_000.0
    private val EC_RANGE = 2.0..40.0

    /**
     * Zero, negative and anything above MAX_DAYS give null, so only 1..14600 survives.
     */
    fun days(ownershipDays: Int?): Int? =
        ownershipDays?.takeIf { it in 1..MAX_DAYS }

    fun kmFromText(raw: String?): Double? {
        if (raw == null) return null
        val t = raw.trim()
        if (t.isEmpty()) return null
        // ASCII commas, full-width commas, spaces and no-break spaces are removed so that grouped
        // input such as "12,345.6 km" becomes one run of digits, "12345.6km".
        val cleaned = t
            .replace(",", "")
            .replace("，", "")
            .replace(" ", "")
            .replace("\u00A0", "")
        // Only the first run of digits, with an optional decimal part, is used, so "12345.6km"
        // yields 12345.6.
        val m = Regex("\\d+(?:\\.\\d+)?").find(cleaned)?.value ?: return null
        val v = m.toDoubleOrNull() ?: return null
        return v.takeIf { it.isFinite() && it >= 0 && it <= MAX_KM }
    }

    /**
     * Prefers a positive km value parsed from [statusText]; otherwise falls back
     * to a positive [energyKm].
     */
    fun currentKm(statusText: String?, energyKm: Double?): Double? {
        // A parsed value of exactly 0 is skipped here, so the energy figure is used instead.
        val fromOil = kmFromText(statusText)?.takeIf { it > 0 }
        if (fromOil != null) return fromOil
        return energyKm?.takeIf { it > 0 }
    }

    fun formatKm(km: Double?): String? {
        if (km == null || !km.isFinite() || km < 0 || km > MAX_KM) return null
        // Rounds before grouping, so 12345.6 becomes "12,346".
        return String.format(Locale.CHINA, "%,d", km.roundToLong())
    }

    fun formatKwh(kwh: Double?): String? {
        // Unlike formatKm, zero is rejected here.
        if (kwh == null || !kwh.isFinite() || kwh <= 0 || kwh > MAX_KWH) return null
        return String.format(Locale.CHINA, "%,d", kwh.roundToLong())
    }

    fun formatConsumption(ec: Double?): String? {
        if (ec == null || !ec.isFinite() || ec !in EC_RANGE) return null
        return String.format(Locale.CHINA, "%.1f", ec)
    }

    fun fuelLine(cumulativeLiters: Double?, fuelPer100: Double?): String? {
        val c = cumulativeLiters?.takeIf { it.isFinite() && it > 0 && it <= MAX_LITERS }
            ?.let { String.format(Locale.CHINA, "%.1f", it) }
        // The per-100 km fuel range is fixed inline as 0.1 to 30 litres.
        val e = fuelPer100?.takeIf { it.isFinite() && it in 0.1..30.0 }
            ?.let { String.format(Locale.CHINA, "%.1f", it) }
        return when {
            c != null && e != null -> "累计油耗 $c L · 百公里 $e L"
            c != null -> "累计油耗 $c L"
            e != null -> "百公里平均 $e L"
            else -> null
        }
    }

    fun energyLine(cumulativeKwh: Double?, overallConsumption: Double?): String? {
        val c = formatKwh(cumulativeKwh)
        val e = formatConsumption(overallConsumption)
        return when {
            c != null && e != null -> "累计用电 $c kWh · 百公里 $e kWh"
            c != null -> "累计用电 $c kWh"
            e != null -> "百公里平均 $e kWh"
            else -> null
        }
    }
}
