/*
 * Converts the single charge anchor to sparse JSON and back. Optional values are written only when
 * set, and false flags are left out, so fromJson falls back to defaults for them. Parsing drops
 * the whole anchor when km fails ChargeCycle.isUsableKm or the time is missing or not positive. A
 * soc or socPeak outside 0..100 is discarded, while the anchor itself is kept.
 */
package com.garvibex.app.journal

import org.json.JSONObject

/**
 * 单一充电锚点——无历史，只记"当前这个 session 的锚点"。
 *
 * 语义：
 *  - [km]：session 起点的 odometer。
 *  - [at]：锚点建立时刻。
 *  - [soc] 入场电量；[socPeak] 本 session 见过的最高电量。
 *  - [full] 是否已判定充满。
 *  - [manual] 是否为手动锚点。
 *  - [ended] session 已离场：下次入场开新锚点。
 *
 * 持久化 = 极小 JSON。
 */
data class ChargeAnchor(
    val km: Double,
    val at: Long,
    val soc: Int? = null,
    val socPeak: Int? = null,
    val full: Boolean = false,
    val manual: Boolean = false,
    val ended: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("km", km); put("at", at)
        soc?.let { put("soc", it) }
        socPeak?.let { put("socPeak", it) }
        // Only true flags are written; fromJson reads an absent key as false.
        if (full) put("full", true)
        if (manual) put("manual", true)
        if (ended) put("ended", true)
    }

    companion object {
        fun fromJson(raw: JSONObject?): ChargeAnchor? {
            if (raw == null) return null
            // 值可能是数字也可能是字符串，统一经 toString 再解析。
            val km = raw.opt("km")?.toString()?.toDoubleOrNull() ?: return null
            if (!ChargeCycle.isUsableKm(km)) return null
            val at = raw.opt("at")?.toString()?.toLongOrNull() ?: 0L
            // A missing or unparsable time becomes 0 and is rejected here, the same as a negative
            // one.
            if (at <= 0L) return null
            return ChargeAnchor(
                km = km,
                at = at,
                soc = raw.opt("soc")?.toString()?.toIntOrNull()?.takeIf { it in 0..100 },
                socPeak = raw.opt("socPeak")?.toString()?.toIntOrNull()?.takeIf { it in 0..100 },
                full = raw.optBoolean("full", false),
                manual = raw.optBoolean("manual", false),
                ended = raw.optBoolean("ended", false),
            )
        }
    }
}
