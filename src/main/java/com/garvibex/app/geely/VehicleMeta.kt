/*
 * Holds one vehicle's identity and service settings, and converts it to and from a flat JSON
 * string. toJson writes every field by hand, and fromJson reads it back with Gson, so the two
 * round-trip through the same field names. Parsing falls back to the constructor defaults for
 * brandCode and tspPlatform, and it returns null rather than a partial object when the input is
 * bad.
 */
package com.garvibex.app.geely

import com.google.gson.JsonParser

/**
 * 车辆元数据。
 */
data class VehicleMeta(
    val vin: String = "",
    val seriesCode: String = "",
    val brandCode: String = "GEELY",
    val tspPlatform: Int = 3,
    val tspHost: String = "",
    val modelName: String = "",
    val seriesName: String = "",
) {
    /**
     * Picks the first non-blank of seriesName, modelName and vin, so a blank seriesName with
     * modelName "X" shows "X".
     */
    val displayName: String
        get() = when {
            seriesName.isNotBlank() -> seriesName
            modelName.isNotBlank() -> modelName
            else -> vin
        }

    /**
     * Fields are written in a fixed order, with tspPlatform as a bare number and the rest as
     * quoted strings passed through escape.
     */
    fun toJson(): String = buildString {
        append('{')
        append("\"vin\":\"").append(escape(vin)).append("\",")
        append("\"seriesCode\":\"").append(escape(seriesCode)).append("\",")
        append("\"brandCode\":\"").append(escape(brandCode)).append("\",")
        append("\"tspPlatform\":").append(tspPlatform).append(',')
        append("\"tspHost\":\"").append(escape(tspHost)).append("\",")
        append("\"modelName\":\"").append(escape(modelName)).append("\",")
        append("\"seriesName\":\"").append(escape(seriesName)).append('"')
        append('}')
    }

    // 转义反斜杠和双引号,供 JSON 字符串使用
    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    companion object {
        fun fromJson(raw: String?): VehicleMeta? {
            // A null, empty or whitespace-only input yields null before any parsing.
            if (raw.isNullOrBlank()) return null
            return try {
                // asJsonObject throws when the top level is not an object, and the catch below
                // turns that into null.
                val o = JsonParser.parseString(raw).asJsonObject
                // A blank brandCode becomes "GEELY", and a missing or JSON-null tspPlatform
                // becomes 3.
                VehicleMeta(
                    vin = o.str("vin"),
                    seriesCode = o.str("seriesCode"),
                    brandCode = o.str("brandCode").ifBlank { "GEELY" },
                    tspPlatform = (o.get("tspPlatform")?.takeIf { !it.isJsonNull }?.asInt) ?: 3,
                    tspHost = o.str("tspHost"),
                    modelName = o.str("modelName"),
                    seriesName = o.str("seriesName"),
                )
            } catch (_: Exception) {
                // Any parse or type error, such as a non-numeric tspPlatform, returns null.
                null
            }
        }
    }
}
