/*
 * Keeps a newest-first JSON array of control results in SharedPreferences, together with a write
 * counter and a read cursor. append prepends an entry, trims the list and bumps the counter in one
 * edit; hasUnread compares counter with cursor, and markSeen copies the counter into the cursor.
 * Every method swallows exceptions, so a failed write is lost and failed reads give false or an
 * empty list.
 */
package com.garvibex.app.geely

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 控车动作的成败日志。
 * 持久化在 SharedPreferences 的 control_log，最多保留最近 200 条。
 * 已读/未读：记录单调递增的 seq（每写一条 +1）与已读游标 seen_seq；
 * hasUnread() 即 seq > seenSeq，markSeen() 把游标推到最新。
 */
object ControlLog {

    private const val PREF = "control_log"
    private const val KEY = "items"
    private const val KEY_SEQ = "seq"
    private const val KEY_SEEN = "seen_seq"
    private const val LIMIT = 200

    data class Entry(val at: Long, val action: String, val ok: Boolean, val detail: String)

    fun append(context: Context, action: String, ok: Boolean, detail: String = "") {
        runCatching {
            val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            // Malformed stored JSON throws here, so the entry is not added and seq is not bumped.
            val arr = JSONArray(sp.getString(KEY, "[]") ?: "[]")
            val out = JSONArray().put(JSONObject().apply {
                put("at", System.currentTimeMillis())
                put("action", action)
                put("ok", ok)
                put("detail", detail)
            })
            // Keeps at most 199 old entries so the new one brings the total to 200; with 200
            // stored, the oldest is dropped.
            val keep = minOf(arr.length(), LIMIT - 1)
            for (i in 0 until keep) out.put(arr.get(i))
            sp.edit().putString(KEY, out.toString())
                .putInt(KEY_SEQ, sp.getInt(KEY_SEQ, 0) + 1).apply()
        }
    }

    /** 是否有未读的控车日志（seq 大于已读游标）。读取失败按"无未读"处理。 */
    fun hasUnread(context: Context): Boolean = runCatching {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp.getInt(KEY_SEQ, 0) > sp.getInt(KEY_SEEN, 0)
    }.getOrDefault(false)

    /** 把已读游标推到当前最新。 */
    fun markSeen(context: Context) {
        runCatching {
            val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            sp.edit().putInt(KEY_SEEN, sp.getInt(KEY_SEQ, 0)).apply()
        }
    }

    /** 新的在前。 */
    fun read(context: Context): List<Entry> = runCatching {
        val arr = JSONArray(
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]",
        )
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Missing fields become 0, false or an empty string instead of failing the read.
            Entry(o.optLong("at"), o.optString("action"), o.optBoolean("ok"), o.optString("detail"))
        }
    }.getOrElse { emptyList() }

    fun clear(context: Context) {
        runCatching {
            // Only the list is reset; seq and seen_seq stay, so hasUnread answers as before.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, "[]").apply()
        }
    }
}
