/*
 * Keeps one calibration string per VIN in private SharedPreferences. LocationCalibrator sanitises,
 * serialises and parses each string, and every blank VIN shares a single fallback slot.
 */
package com.garvibex.app

import android.content.Context

/**
 * 定位校准偏好存储：按 VIN 区分，VIN 为空时回退到 `default` 槽位。
 */
object LocationCalibrationStore {
    private const val PREFS = "garvibex_location_calibration"

    private fun key(vin: String): String =
        "cal_" + (vin.ifBlank { "default" })

    /**
     * A missing key, a malformed string or an exception thrown while reading all end up as NONE,
     * so load returns a value instead of throwing.
     */
    fun load(context: Context, vin: String): LocationCalibration = runCatching {
        LocationCalibrator.parse(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(vin), null),
        )
    }.getOrDefault(LocationCalibration.NONE)

    fun save(context: Context, vin: String, calibration: LocationCalibration) {
        // Offsets are clamped before writing, so stored values always lie within ±3000 m.
        val safe = LocationCalibrator.sanitize(calibration)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key(vin), LocationCalibrator.serialize(safe)).apply()
    }

    /** 清空本地保存的全部定位校准 */
    fun clear(context: Context) {
        runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }
}
