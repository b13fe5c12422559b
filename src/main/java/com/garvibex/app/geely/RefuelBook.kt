/*
 * Keeps refuel records as one JSON array string in private SharedPreferences, under the "records"
 * key. Each change (add, update, delete, seed) reads the whole list through all(), edits it in
 * memory and rewrites the full array with save(). all() returns records newest first and turns
 * unreadable JSON into an empty list. seedFrom imports past FuelLog refuels once, guarded by the
 * "seeded" flag.
 */
package com.garvibex.app.geely

import android.content.Context
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Libro de repostajes, guardado como JSON en SharedPreferences.
 */
class RefuelBook(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("refuel_book", Context.MODE_PRIVATE)

    fun all(): List<RefuelRecord> {
        val raw = prefs.getString(KEY, "").orEmpty()
        if (raw.isBlank()) return emptyList()
        // Any JSON parse failure yields an empty list instead of throwing, and array entries that
        // are not objects are skipped.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing fields read as 0 or 0.0, so older stored entries without orig, disc or
                // note still load.
                RefuelRecord(
                    id = o.optLong("id"), time = o.optLong("time"),
                    liters = o.optDouble("liters", 0.0),
                    percentFrom = o.optDouble("pf", 0.0),
                    percentTo = o.optDouble("pt", 0.0),
                    odometer = o.optDouble("odo", 0.0),
                    amount = o.optDouble("amount", 0.0),
                    amountOrig = o.optDouble("orig", 0.0),
                    discount = o.optDouble("disc", 0.0),
                    note = o.optString("note"),
                )
            }
        }.getOrDefault(emptyList()).sortedByDescending { it.time }
    }

    fun save(list: List<RefuelRecord>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(org.json.JSONObject().apply {
                put("id", it.id); put("time", it.time); put("liters", it.liters)
                put("pf", it.percentFrom); put("pt", it.percentTo)
                put("odo", it.odometer); put("amount", it.amount)
                put("orig", it.amountOrig); put("disc", it.discount); put("note", it.note)
            })
        }
        // The stored order is the caller's list order, because all() sorts again by time on every
        // read.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun add(r: RefuelRecord) = save(all() + r)

    /** Inserta o reemplaza (por id) un registro. */
    fun update(r: RefuelRecord) {
        val list = all().toMutableList()
        val i = list.indexOfFirst { it.id == r.id }
        // An unknown id is appended, so update also works as an insert.
        if (i >= 0) list[i] = r else list.add(r)
        save(list)
    }

    fun delete(id: Long) = save(all().filterNot { it.id == id })

    /** Último día (yyyy-MM-dd) en que se mostró el aviso. */
    fun getLastPromptDay(): String = prefs.getString("last_prompt_day", "").orEmpty()
    fun setLastPromptDay(v: String) { prefs.edit().putString("last_prompt_day", v).apply() }

    /**
     * Migración única: siembra el libro con los repostajes del FuelLog de días
     * anteriores a hoy; los de hoy no se añaden. No duplica por id.
     */
    fun seedFrom(refuels: List<FuelLogStore.Refuel>) {
        // The flag is set after the first run even when nothing was added, so later calls do
        // nothing.
        if (prefs.getBoolean("seeded", false)) return
        val today = dayKey(System.currentTimeMillis())
        val existing = all().map { it.id }.toSet()
        val toAdd = all().toMutableList()
        refuels.forEach { r ->
            if (r.after.t in existing) return@forEach
            // Today's refuels are skipped, using the device's default time zone through dayKey.
            if (dayKey(r.after.t) != today) {
                toAdd.add(RefuelRecord(
                    id = r.after.t, time = r.after.t,
                    liters = (r.after.liters - r.before.liters).coerceAtLeast(0.0),
                    percentFrom = r.before.percent ?: 0.0, percentTo = r.after.percent ?: 0.0,
                    odometer = r.after.odo ?: 0.0,
                    amount = 0.0,
                ))
            }
        }
        save(toAdd)
        prefs.edit().putBoolean("seeded", true).apply()
    }

    companion object {
        private const val KEY = "records"
        fun dayKey(t: Long): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t))
    }
}
