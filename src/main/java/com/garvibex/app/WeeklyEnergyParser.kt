/*
 * Turns raw energy API responses into WeeklyEnergyRank and EnergyComposition values. Each parse
 * first runs checkBusinessResult, then requires a data object. It reads numbers given as JSON
 * numbers or numeric strings and discards negative or non-finite ones. When nothing usable
 * remains, it throws WeeklyEnergyException instead of returning an empty value. normalizeRank
 * formats the rank text as a percent string.
 */
package com.garvibex.app

import org.json.JSONObject
import java.util.Locale

object WeeklyEnergyParser {
    /**
     * Maps response keys to slice labels, and this list order sets the slice order.
     */
    private val COMPOSITION_FIELDS = listOf(
        "driverEC" to "行车",
        "acEC" to "空调",
        "otherEC" to "其他",
    )

    /**
     * Only the first unsigned number in the text is used. For example, "0.856" becomes "85.6%",
     * "85%" stays "85%", "1" becomes "100%", and blank text or text without digits gives null.
     */
    fun normalizeRank(raw: String?): String? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        // 提取数字部分，兼容带 % 的字符串
        val match = Regex("""\d+(?:\.\d+)?""").find(text)
        val num = match?.value?.toDoubleOrNull() ?: return null
        // Values from 0 to 1 without a percent sign are treated as fractions, so "1" means 100%,
        // not 1%.
        val ratio = Math.round((if (num in 0.0..1.0 && '%' !in text) num * 100.0 else num) * 10.0) / 10.0
        // Whole values drop the decimal, so 85.0 becomes "85%". Locale.US keeps the decimal
        // separator a dot.
        return if (ratio % 1.0 == 0.0) "${ratio.toInt()}%" else String.format(Locale.US, "%.1f%%", ratio)
    }

    @Throws(WeeklyEnergyException::class)
    fun parseRank(response: JSONObject): WeeklyEnergyRank {
        // Runs before the data check so that an error response throws its own failure message.
        checkBusinessResult(response)
        val data = response.optJSONObject("data")
            ?: throw WeeklyEnergyException("近 6 周能耗响应缺少 data")
        val rankResult = data.optJSONObject("rankResult")
        // Negative, NaN or infinite averages become null instead of failing the parse.
        val averageEc = rankResult?.opt("hundredKmEC")?.toString()?.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0.0 }
        val rankPercent = normalizeRank(rankResult?.optString("rank"))
        // Entries with a blank weekStart or an invalid hundredKmEC are skipped, and a blank
        // weekEnd becomes null.
        val weeks = data.optJSONArray("weeklyEC")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let { item ->
                    val weekStart = item.optString("weekStart").trim().takeIf(String::isNotEmpty)
                        ?: return@mapNotNull null
                    val ec = item.opt("hundredKmEC")?.toString()?.toDoubleOrNull()
                        ?.takeIf { it.isFinite() && it >= 0.0 }
                        ?: return@mapNotNull null
                    WeeklyEnergyPoint(
                        weekStart = weekStart,
                        weekEnd = item.optString("weekEnd").trim().takeIf(String::isNotEmpty),
                        hundredKmEc = ec,
                    )
                }
            }
        }.orEmpty()
        // rankPercent alone is enough to pass here, even though WeeklyEnergyRank.hasAny would then
        // be false.
        if (averageEc == null && rankPercent == null && weeks.isEmpty()) {
            throw WeeklyEnergyException("近 6 周能耗响应没有可用字段")
        }
        return WeeklyEnergyRank(averageEc = averageEc, rankPercent = rankPercent, weeks = weeks)
    }

    @Throws(WeeklyEnergyException::class)
    fun parseComposition(response: JSONObject): EnergyComposition {
        checkBusinessResult(response)
        val data = response.optJSONObject("data")
            ?: throw WeeklyEnergyException("上周能耗构成响应缺少 data")
        // Missing or invalid keys are dropped individually, and at least one slice must survive.
        val slices = COMPOSITION_FIELDS.mapNotNull { (key, label) ->
            data.opt(key)?.toString()?.toDoubleOrNull()
                ?.takeIf { it.isFinite() && it >= 0.0 }
                ?.let { EnergySlice(label, it) }
        }
        if (slices.isEmpty()) throw WeeklyEnergyException("上周能耗构成响应没有可用字段")
        return EnergyComposition(slices)
    }

    @Throws(WeeklyEnergyException::class)
    private fun checkBusinessResult(response: JSONObject) {
        val result = response.opt("result")
        val code = response.opt("code")
        // Each of result and code passes when it is absent, JSON null, or has the text "0" or
        // "200". For example, code 200 with no result passes, while result "1" fails.
        val ok = (result == null || result == JSONObject.NULL || result.toString() in setOf("0", "200")) &&
            (code == null || code == JSONObject.NULL || code.toString() in setOf("0", "200"))
        if (!ok) {
            throw WeeklyEnergyException("能耗接口返回失败")
        }
    }
}
