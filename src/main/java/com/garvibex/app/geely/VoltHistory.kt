/*
 * Keeps a voltage timeline as one comma-joined string of "timestamp:volt" entries in
 * SharedPreferences. raw parses and sorts the entries by timestamp. samples limits them to the
 * last 7 days and 400 entries, and add reads those samples, may skip the new reading, appends it,
 * trims the list and writes it all back.
 */
package com.garvibex.app.geely

import android.content.Context
import android.content.SharedPreferences

/**
 * 电压历史时间线:
 *  - 只保留最近 7 天;30 分钟内变化不足 0.2V 的新值不记录。
 *  - 每条 "时间戳:电压",逗号分隔;无时间戳的条目时间记为 0。
 *  - 最多 400 条。
 *  - 存 SharedPreferences "geely_status" 的单键。
 */
class VoltHistory(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("geely_status", Context.MODE_PRIVATE)

    /** 7 天窗:只展示最近一周 */
    fun samples(): List<Pair<Long, Float>> {
        val all = raw()
        if (all.isEmpty()) return emptyList()
        val cut = System.currentTimeMillis() - WINDOW_MS
        // Entries with timestamp 0 pass this filter whatever their age.
        val kept = all.filter { it.first <= 0L || it.first >= cut }
        // If every entry is older than the window, the newest 400 of all entries are returned
        // instead of an empty list.
        return if (kept.isNotEmpty()) kept.takeLast(MAX) else all.takeLast(MAX)
    }

    fun values(): List<Float> = samples().map { it.second }

    fun add(volt: Double?, time: Long = System.currentTimeMillis()) {
        // Null, zero and negative readings are ignored.
        if (volt == null || volt <= 0.0) return
        val v = volt.toFloat()
        val list = samples().toMutableList()
        // 与上一条相隔不久且变化不足 0.2V,或几乎不变 → 不记录本次
        val last = list.lastOrNull()
        // When the last entry has timestamp 0, none of the skip checks run and the reading is
        // always appended.
        if (last != null && last.first > 0L) {
            if (time - last.first < MIN_GAP_MS && kotlin.math.abs(last.second - v) < JUMP_V) return
            // Example: last 12.60V, then 12.45V ten minutes later; the 0.15V change is under 0.2V
            // within 30 minutes, so it is dropped, while 12.35V would be kept.
            if (time - last.first < GAP_MS && kotlin.math.abs(last.second - v) < JUMP_V) return
            // At any time gap, a change under 0.01V is dropped.
            if (kotlin.math.abs(last.second - v) < 0.01f) return
        }
        list.add(time to v)
        // 写入时就把窗口外旧点剪掉
        val cut = time - WINDOW_MS
        // The list is sorted oldest first, so expired points are removed from the front.
        while (list.isNotEmpty() && list.first().first > 0 && list.first().first < cut) list.removeAt(0)
        // Over 400 entries, the oldest are dropped.
        while (list.size > MAX) list.removeAt(0)
        // apply writes asynchronously, and the whole list replaces the stored string.
        prefs.edit()
            .putString(KEY, list.joinToString(",") { "${it.first}:${it.second}" })
            .apply()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private fun raw(): List<Pair<Long, Float>> {
        val s = prefs.getString(KEY, "") ?: return emptyList()
        return s.split(',')
            .mapNotNull {
                val t = it.trim()
                if (t.isEmpty()) null
                else {
                    // "1700000000000:12.6" gives a timestamp and 12.6, and a bad timestamp becomes
                    // 0.
                    val parts = t.split(':')
                    if (parts.size == 2) {
                        val ts = parts[0].toLongOrNull() ?: 0L
                        parts[1].toFloatOrNull()?.let { f -> ts to f }
                    } else {
                        // A bare "12.6" gets timestamp 0, while entries with more than one colon
                        // fail to parse and are dropped.
                        t.toFloatOrNull()?.let { f -> 0L to f }
                    }
                }
            }
            .sortedBy { it.first }
    }

    companion object {
        private const val KEY = "volt_history"
        private const val MAX = 400
        /**
         * 604,800,000 ms.
         */
        private const val WINDOW_MS = 7L * 24L * 60L * 60L * 1000L
        private const val GAP_MS = 30L * 60L * 1000L
        private const val MIN_GAP_MS = 2L * 60L * 1000L
        private const val JUMP_V = 0.2f
    }
}
