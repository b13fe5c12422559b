/*
 * Locates values in a Gson tree by key name at any depth rather than by a fixed path. str searches
 * depth-first for each candidate name in turn and returns the first non-empty primitive string;
 * dbl and bool then parse that string. outdoorTemp walks the tree twice, first for exact key
 * matches and then for a fuzzy key, converts the chosen number to Celsius and records where it
 * came from in lastOutdoorHit. walk, tempKeys and hasKey serve diagnostics and key checks.
 */
package com.garvibex.app.geely

import com.google.gson.JsonElement
import java.util.Locale

/**
 * 按字段名递归搜索取值的 JSON 工具：不依赖固定路径，统一用"按字段名递归搜索"来定位数值。
 */
object JsonSearch {

    /** 在 el 里递归找第一个键名命中的原始值，取出非空字符串；names 按顺序尝试。 */
    fun str(el: JsonElement?, vararg names: String): String? {
        // Only the first hit per name is examined, so if that hit is an object, a JSON null or an
        // empty string, the next name is tried and later occurrences of the same name are not.
        for (n in names) {
            val hit = find(el, n)
            if (hit != null && hit.isJsonPrimitive) {
                val s = runCatching { hit.asString }.getOrNull()
                if (s != null && s.isNotEmpty()) return s
            }
        }
        return null
    }

    /**
     * If the whole string is not a number, the first signed decimal inside it is used, e.g.
     * "23.5℃" gives 23.5 and "abc" gives null.
     */
    fun dbl(el: JsonElement?, vararg names: String): Double? =
        str(el, *names)?.let { it.toDoubleOrNull() ?: Regex("-?\\d+(\\.\\d+)?").find(it)?.value?.toDoubleOrNull() }

    fun bool(el: JsonElement?, vararg names: String): Boolean? {
        // Matching is case-insensitive, and any other word, e.g. "2" or "unknown", yields null
        // rather than false.
        val s = (str(el, *names) ?: return null).lowercase()
        return when (s) {
            "true", "on", "open", "running", "1" -> true
            "false", "off", "closed", "0" -> false
            else -> null
        }
    }

    /** 最近一次 outdoorTemp 命中的 "路径 = 原值（换算后℃）"，用于诊断。 */
    @Volatile var lastOutdoorHit: String = ""

    /** 模糊匹配车外温度时，键名里表示"车外"的片段。 */
    private val OUT_WORDS = listOf("out", "exterior", "external", "ambient", "env", "surround")

    /**
     * 取"车外温度"。候选按可信度排序：
     *  1) 精确键：按 names 的顺序找（键名忽略大小写），取第一个数值合理的；
     *  2) 回退：第一个温度相关、且键名含 OUT_WORDS 之一的键。
     * 华氏→℃ 换算，并填 lastOutdoorHit 便于诊断。
     */
    fun outdoorTemp(el: JsonElement?, vararg names: String): Double? {
        // Cleared first so that every null return below leaves it empty.
        lastOutdoorHit = ""
        el ?: return null

        val wanted = names.map { it.lowercase() }
        // 键名（小写）→ 所有命中的 (路径, 原值)
        val hits = HashMap<String, MutableList<Pair<String, JsonElement>>>()
        // walk reports only primitive values and gives array elements the key "", so keys holding
        // objects or arrays never count as hits.
        walk(el) { path, k, v ->
            val lk = k.lowercase()
            if (lk in wanted) hits.getOrPut(lk) { ArrayList() } += path to v
        }
        // Priority follows the order of names, not document position. A non-numeric or
        // out-of-range value is skipped, e.g. names ("outTemp","ambient") with outTemp=200 and
        // ambient=75 rejects 200 and returns 75 as 23.9.
        for (n in wanted) {
            for ((path, v) in hits[n] ?: emptyList()) {
                val raw = num(v) ?: continue
                val c = normalizeTemp(raw) ?: continue
                // c == raw only when normalizeTemp took its Celsius branch and returned the value
                // unchanged.
                lastOutdoorHit = if (c == raw) "$path = $raw"
                                 else "$path = $raw → ${String.format(Locale.US, "%.1f", c)}℃（按华氏换算）"
                return c
            }
        }

        // 回退：只取第一个同时满足"温度相关"与"车外词"的键
        var fuzzy: Pair<String, JsonElement>? = null
        // Only the first qualifying key in document order is kept; if its value is not a usable
        // number, the method returns null instead of trying later keys.
        walk(el) { path, k, v ->
            if (fuzzy == null && tempish(k.lowercase()) && OUT_WORDS.any { k.lowercase().contains(it) }) {
                fuzzy = path to v
            }
        }
        val (path, v) = fuzzy ?: return null
        val raw = num(v) ?: return null
        val c = normalizeTemp(raw) ?: return null
        val conv = if (c != raw) " → ${String.format(Locale.US, "%.1f", c)}℃（按华氏换算）" else ""
        lastOutdoorHit = "$path = $raw（模糊匹配）$conv"
        return c
    }

    /** 深度优先遍历所有（路径,键名,原始值）。供温度定位与诊断用。 */
    fun walk(el: JsonElement?, path: String = "", fn: (String, String, JsonElement) -> Unit) {
        if (el == null) return
        when {
            el.isJsonObject -> for ((k, v) in el.asJsonObject.entrySet()) {
                val p = if (path.isEmpty()) k else "$path.$k"
                if (v.isJsonPrimitive) fn(p, k, v) else walk(v, p, fn)
            }
            el.isJsonArray -> for ((i, v) in el.asJsonArray.withIndex()) {
                val p = "$path[$i]"
                if (v.isJsonPrimitive) fn(p, "", v) else walk(v, p, fn)
            }
        }
    }

    /** 温度相关键名（不限定精确）。 */
    private fun tempish(k: String): Boolean {
        // 键名含 item 的不算
        if (k.contains("item")) return false
        // For example, "outTem" matches through the "tem" suffix, while "itemTemp" is rejected by
        // the item check above.
        return k.contains("temp") || k.endsWith("tem") || k.contains("temper")
    }

    /** 诊断：列出所有温度相关键的 "路径 = 值"（最多 limit 条）。 */
    fun tempKeys(el: JsonElement?, limit: Int = 150): List<String> {
        val out = ArrayList<String>()
        walk(el) { path, k, v ->
            if (out.size >= limit) return@walk
            if (tempish(k.lowercase())) {
                val sv = runCatching { v.asString }.getOrDefault("")
                out += "$path = $sv"
            }
        }
        return out
    }

    /** 温度值净化到摄氏度合理区间（华氏→℃；超出 (-39.5, 60] 返回 null）。 */
    private fun normalizeTemp(v: Double): Double? {
        // 25 stays 25, 86 is read as Fahrenheit and becomes 30, and both 130 and -40 give null.
        val c = when {
            v > -39.5 && v <= 60.0 -> v                 // 真·摄氏度
            v > 60.0 && v < 130.0 -> (v - 32.0) * 5.0 / 9.0   // 华氏→℃
            else -> return null
        }
        return if (c > -39.5 && c <= 60.0) c else null
    }

    /**
     * Parses like dbl but from an element directly; non-primitives and empty strings give null.
     */
    private fun num(el: JsonElement?): Double? {
        val s = when {
            el == null || !el.isJsonPrimitive -> return null
            else -> runCatching { el.asString }.getOrElse { return null }.ifEmpty { return null }
        }
        s.toDoubleOrNull()?.let { return it }; return Regex("-?\\d+(\\.\\d+)?").find(s)?.value?.toDoubleOrNull()
    }

    /** 找第一个键名（小写）命中 pred 的值（返回原始 JsonElement，可能是对象/标量）。 */
    private fun findMatch(el: JsonElement?, pred: (String) -> Boolean): JsonElement? {
        if (el == null) return null
        when {
            el.isJsonObject -> for ((k, v) in el.asJsonObject.entrySet()) {
                if (pred(k.lowercase())) return v
                findMatch(v, pred)?.let { return it }
            }
            el.isJsonArray -> for (v in el.asJsonArray) findMatch(v, pred)?.let { return it }
        }
        return null
    }

    /** 是否存在键名命中 match（键存在即真，不论值）。 */
    fun hasKey(el: JsonElement?, match: (String) -> Boolean): Boolean {
        if (el == null) return false
        when {
            el.isJsonObject -> for ((k, v) in el.asJsonObject.entrySet()) {
                if (match(k)) return true
                if (hasKey(v, match)) return true
            }
            el.isJsonArray -> for (v in el.asJsonArray) if (hasKey(v, match)) return true
        }
        return false
    }

    /**
     * A key found directly on an object wins over its children, but siblings are searched
     * depth-first in entry order, so {"a":{"t":1},"b":{"t":2}} yields 1.
     */
    private fun find(el: JsonElement?, name: String): JsonElement? {
        if (el == null) return null
        when {
            el.isJsonObject -> {
                val o = el.asJsonObject
                if (o.has(name)) return o.get(name)          // 值为 JSON null 也算命中
                for ((_, v) in o.entrySet()) find(v, name)?.let { return it }
            }
            el.isJsonArray -> for (v in el.asJsonArray) find(v, name)?.let { return it }
        }
        return null
    }
}
