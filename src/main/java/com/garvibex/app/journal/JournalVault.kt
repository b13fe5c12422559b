/*
 * Serializes a multi-car journal store to indented JSON and reads it back, with a lenient path for
 * older single-car files. encode writes schema, savedAt, an optional lastKey and a "cars" object
 * holding each car's updatedAt and data. decode rebuilds a Vault from that shape. decodeLoose
 * tries decode first, then treats the whole top-level object as one JournalData stored under the
 * caller's key.
 */
package com.garvibex.app.journal

import org.json.JSONObject

/**
 * 车主日志金库：一份 JSON 装下多台车，以车的键为键，另记最近使用的键与保存时间。
 */
internal object JournalVault {

    const val SCHEMA = 2

    fun encode(cars: Map<String, VaultCar>, lastKey: String?, savedAt: Long): String {
        val root = JSONObject().apply {
            put("schema", SCHEMA)
            put("savedAt", savedAt)
            // A null or blank lastKey is left out, and decode turns a missing key back into null.
            if (!lastKey.isNullOrBlank()) put("lastKey", lastKey)
        }
        val carMap = JSONObject()
        // Cars are visited in ascending key order.
        cars.toSortedMap().forEach { (fp, car) ->
            carMap.put(
                fp,
                JSONObject().apply {
                    put("updatedAt", car.updatedAt)
                    put("data", car.data.toJson())
                },
            )
        }
        root.put("cars", carMap)
        return root.toString(2)
    }

    /** 把存档解码为全金库。null = 空输入、解不出对象或缺 cars；
     * 空 cars = 空金库。 */
    fun decode(text: String?): Vault? {
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Malformed JSON returns null instead of throwing.
        val root = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
        val carMap = root.optJSONObject("cars") ?: return null
        val cars = mutableMapOf<String, VaultCar>()
        val keys = carMap.keys()
        while (keys.hasNext()) {
            val fp = keys.next()
            // Blank keys and non-object entries are skipped one by one, so a bad entry does not
            // discard the rest.
            if (fp.isBlank()) continue
            val entry = carMap.optJSONObject(fp) ?: continue
            cars[fp] = VaultCar(
                fp,
                JournalData.fromJson(entry.optJSONObject("data")),
                entry.optLong("updatedAt", 0L),
            )
        }
        // optString gives "" for a missing lastKey, which ifBlank maps to null.
        return Vault(cars, root.optString("lastKey").ifBlank { null }, root.optLong("savedAt", 0L))
    }

    /** 容错解析：金库 cars 形态，或旧版单车日志直出（顶层即 JournalData），统一成
     * 键→日志映射；空输入与未知形态返回 null。 */
    fun decodeLoose(text: String?, fallbackKey: String): Map<String, JournalData>? {
        // Any text with a "cars" object counts as a vault, so an empty cars object gives an empty
        // map, not null.
        decode(text)?.let { vault ->
            return vault.cars.mapValues { it.value.data }
        }
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val root = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
        val legacy = JournalData.fromJson(root)
        // An object that parses to empty data is rejected unless it carries a "v" field.
        if (legacy.isEmpty && !root.has("v")) return null
        return mapOf(fallbackKey to legacy)
    }
}
