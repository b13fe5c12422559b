/*
 * Converts between epoch milliseconds, LocalDate values and text day keys, always in one zone read
 * once from the system default. Most functions first turn millis into a local date, then format,
 * shift or measure it; start-of-day results come back as millis at local midnight. parseDayKey
 * reads keys back, accepting dash- or slash-separated or eight-digit forms.
 */
package com.garvibex.app.journal

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object JournalDates {
    /**
     * Read once when the object initializes, so a later change to the system default zone is not
     * seen.
     */
    private val ZONE: ZoneId = ZoneId.systemDefault()

    private fun dateOf(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate()

    fun startOfDay(millis: Long): Long =
        startOfDay(dateOf(millis))

    fun today(): LocalDate =
        LocalDate.now(ZONE)

    fun todayStart(): Long =
        startOfDay(today())

    fun toLocalDate(millis: Long): LocalDate =
        dateOf(millis)

    fun dayKey(date: LocalDate): String =
        date.format(DateTimeFormatter.ISO_LOCAL_DATE)

    fun dayKey(millis: Long): String =
        dayKey(dateOf(millis))

    fun parseDayKey(raw: String?): LocalDate? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // Parts beyond the third are ignored; an impossible date such as 2024-02-30 makes
        // LocalDate.of throw, which becomes null.
        val parts = value.split("-", "/")
        if (parts.size >= 3) {
            val year = parts[0].toIntOrNull()
            val month = parts[1].toIntOrNull()
            val day = parts[2].toIntOrNull()
            return if (year != null && month != null && day != null) {
                runCatching { LocalDate.of(year, month, day) }.getOrNull()
            } else null
        }
        // Compact form, e.g. "20240105" gives 2024, 1, 5.
        if (value.length == 8) {
            val year = value.substring(0, 4).toIntOrNull()
            val month = value.substring(4, 6).toIntOrNull()
            val day = value.substring(6, 8).toIntOrNull()
            return if (year != null && month != null && day != null) {
                runCatching { LocalDate.of(year, month, day) }.getOrNull()
            } else null
        }
        return null
    }

    fun startOfDay(date: LocalDate): Long =
        date.atStartOfDay(ZONE).toInstant().toEpochMilli()

    /**
     * plusMonths clamps to month end, e.g. Jan 31 plus one month gives Feb 29 in 2024; the time of
     * day is dropped.
     */
    fun addMonths(millis: Long, months: Int): Long =
        dateOf(millis).plusMonths(months.toLong()).atStartOfDay(ZONE).toInstant().toEpochMilli()

    /**
     * Counts whole calendar days and is negative when the target is before today.
     */
    fun daysUntil(targetMillis: Long, today: LocalDate = today()): Int =
        ChronoUnit.DAYS.between(today, dateOf(targetMillis)).toInt()

    fun shortLabel(millis: Long, today: LocalDate = today()): String {
        val date = dateOf(millis)
        return if (date.year == today.year) {
            "%d月%d日".format(Locale.CHINA, date.monthValue, date.dayOfMonth)
        } else {
            "%d年%d月%d日".format(Locale.CHINA, date.year, date.monthValue, date.dayOfMonth)
        }
    }

    fun yearMonthKey(millis: Long): String {
        val date = dateOf(millis)
        return "%04d-%02d".format(Locale.CHINA, date.year, date.monthValue)
    }

    /**
     * "2024-03" gives "3月"; returns the input unchanged if the second part is missing or not a
     * number.
     */
    fun monthLabel(yearMonth: String): String =
        yearMonth.split("-").getOrNull(1)?.toIntOrNull()?.let { "${it}月" } ?: yearMonth
}
