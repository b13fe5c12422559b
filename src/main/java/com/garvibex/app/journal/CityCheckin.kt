package com.garvibex.app.journal

import org.json.JSONObject

/**
 * 城市打卡 —— 去过的城市。
 *
 *  · [id]       城市稳定 id（「省/城」，见 [City.id]）
 *  · [name]     城市名
 *  · [province] 省份
 *  · [date]     打卡日期时间戳
 *  · [note]     可选备注（无则空）
 */
data class CityCheckin(
    val id: String,
    val name: String,
    val province: String,
    val date: Long,
    val note: String = ""
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("province", province)
        put("date", date)
        if (note.isNotEmpty()) put("note", note)
    }

    companion object {
        /** 从 JSON 解析；缺 id / name / date 返回 null。note 缺省 → ""。 */
        fun fromJson(raw: JSONObject?): CityCheckin? {
            if (raw == null) return null
            val id = raw.optString("id").takeIf { it.isNotBlank() } ?: return null
            val name = raw.optString("name").takeIf { it.isNotBlank() } ?: return null
            val date = raw.opt("date")?.toString()?.toLongOrNull() ?: return null
            return CityCheckin(id, name, raw.optString("province"), date, raw.optString("note"))
        }
    }
}
