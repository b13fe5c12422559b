/*
 * Builds per-VIN storage keys, for example " ABC " with "color" gives vehicle_config_ABC_color.
 */
package com.garvibex.app

object VehicleConfigStorageKeys {
    // 空白 VIN 不生成前缀，避免出现只剩 vehicle_config_ 的键名
    fun prefix(vin: String): String? {
        val normalizedVin = vin.trim()
        if (normalizedVin.isEmpty()) return null
        return "vehicle_config_${normalizedVin}_"
    }

    fun field(vin: String, name: String): String? = prefix(vin)?.let { "$it$name" }
}
