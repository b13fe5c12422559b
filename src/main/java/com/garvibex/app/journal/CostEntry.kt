package com.garvibex.app.journal

import org.json.JSONObject

/**
 * 单笔费用（帐单）—— 用户记一笔车务开销。
 *
 *  · [id]       唯一 id
 *  · [date]     日期时间戳
 *  · [category] 费用分类（[CostCategory]）
 *  · [amount]   金额（> 0；支持小数）
 *  · [note]     可选备注（无则空）
 *
 *  · 缺关键字段 fromJson 返回 null
 */
data class CostEntry(
    val id: String,
    val date: Long,
    val category: CostCategory,
    val amount: Double,
    val note: String = ""
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("date", date)
        put("cat", category.id)
        put("amount", amount)
        if (note.isNotEmpty()) put("note", note)
    }

    companion object {
        /** 从 JSON 解析；缺关键字段（id / date / amount）返回 null；category / note 缺省 OTHER / ""。
         *  amount 须为有限值且 > 0，否则返回 null。 */
        fun fromJson(raw: JSONObject?): CostEntry? {
            if (raw == null) return null
            val id = raw.optString("id").takeIf { it.isNotBlank() } ?: return null
            // Unlike CityWish.added, a missing date or one that isn't an integer, such as "12.5",
            // drops the whole entry.
            val date = (raw.opt("date")?.toString()?.toLongOrNull()) ?: return null
            val amount = (raw.opt("amount")?.toString()?.toDoubleOrNull()) ?: return null
            if (amount <= 0.0 || amount.isNaN() || amount.isInfinite()) return null
            // A missing "cat" reads as "" and maps to OTHER.
            val cat = CostCategory.byId(raw.optString("cat"))
            val note = raw.optString("note")
            return CostEntry(id, date, cat, amount, note)
        }
    }
}
