/*
 * Vehicle record with a JSON round trip. toJson writes every field under fixed keys, nests
 * hvacCapability and stores powerType by enum name. fromJson reads the same keys back and uses
 * defaults for anything absent or unreadable.
 */
package com.garvibex.app

import org.json.JSONObject

// 一辆车。carType 是车型标识。
//
// hvacCapability：这辆车空调支持的开关能力，缺省时用 HvacCapability.fallback()。
//
// 两个昵称：officialNickname 是官方返回的原名；nickname 是用户可改的名字。两个都持久化。
//
// year 是年份、color 是车身颜色名，没拿到就空串。
//
// isSharedAccount：是否为共享账号，默认 false。
data class Vehicle(
    val vin: String,
    val carType: String,
    val hvacCapability: HvacCapability = HvacCapability.fallback(),
    val nickname: String = "",
    val officialNickname: String = nickname,
    val year: String = "",
    val color: String = "",
    val powerType: SessionStore.VehiclePowerType = SessionStore.VehiclePowerType.PURE_ELECTRIC,
    val isSharedAccount: Boolean = false
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("vin", vin)
        put("carType", carType)
        put("hvacCapability", hvacCapability.toJson())
        put("nickname", nickname)
        put("officialNickname", officialNickname)
        put("year", year)
        put("color", color)
        // The name is stored so valueOf in fromJson can restore it; renaming a constant makes
        // older saved records load as PURE_ELECTRIC.
        put("powerType", powerType.name)
        put("isSharedAccount", isSharedAccount)
    }

    // hvacCapability 缺省或解析不出时用 fallback。
    // officialNickname 缺省就用 nickname 兜底；powerType 缺省或无法识别时按纯电处理。
    companion object {
        fun fromJson(json: JSONObject): Vehicle {
            // optString yields an empty string for a missing key, so absent text fields, including
            // vin, come back as "" rather than null.
            val nick = json.optString("nickname")
            // An official name saved as "" is also replaced: nickname 小白 with officialNickname ""
            // reads back as 小白 for both.
            val official = json.optString("officialNickname").ifEmpty { nick }
            // An unknown or empty powerType makes valueOf throw; runCatching turns that into
            // PURE_ELECTRIC.
            return Vehicle(
                vin = json.optString("vin"),
                carType = json.optString("carType"),
                hvacCapability = json.optJSONObject("hvacCapability")
                    ?.let { HvacCapability.fromJson(it) } ?: HvacCapability.fallback(),
                nickname = nick,
                officialNickname = official,
                year = json.optString("year"),
                color = json.optString("color"),
                powerType = runCatching { SessionStore.VehiclePowerType.valueOf(json.optString("powerType")) }
                    .getOrDefault(SessionStore.VehiclePowerType.PURE_ELECTRIC),
                isSharedAccount = json.optBoolean("isSharedAccount", false)
            )
        }
    }
}
