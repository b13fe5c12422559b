package com.garvibex.app.journal

import org.json.JSONObject

/**
 * 想去的城市 —— 用户主动添加的城市清单条目。
 *
 *  · [id]       唯一 id
 *  · [city]     城市名
 *  · [province] 省份
 *  · [added]    用户添加时间戳
 *  · [note]     可选备注（无则空）
 *
 *  · 无 note 字段时 fromJson → note 默认空串
 */
data class CityWish(
    val id: String,
    val city: String,
    val province: String,
    val added: Long,
    val note: String = ""
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("city", city)
        put("province", province)
        put("added", added)
        // An empty note is left out of the JSON, and fromJson reads a missing note back as "", so
        // both forms round-trip the same.
        if (note.isNotEmpty()) put("note", note)
    }

    companion object {
        /** 从 JSON 解析；缺关键字段返回 null。note 缺省 → ""。 */
        fun fromJson(raw: JSONObject?): CityWish? {
            if (raw == null) return null
            val id = raw.optString("id").takeIf { it.isNotBlank() } ?: return null
            val city = raw.optString("city").takeIf { it.isNotBlank() } ?: return null
            val province = raw.optString("province")
            // added may be a JSON number or numeric text; a missing value or one that isn't an
            // integer, such as "12.5", becomes 0 rather than rejecting the entry.
            val added = (raw.opt("added")?.toString()?.toLongOrNull()) ?: 0L
            val note = raw.optString("note")
            return CityWish(id, city, province, added, note)
        }
    }
}
