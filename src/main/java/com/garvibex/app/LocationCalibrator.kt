/*
 * Pure calibration logic. apply converts the datum if asked and then shifts by metres,
 * deltaEastNorth works out the metre offset between two points, and describe/shortLabel build the
 * texts shown to the user. serialize and parse convert to and from the stored string, and parse
 * clamps its result through sanitize.
 */
package com.garvibex.app

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

/** 定位校准的纯逻辑（无 Android 依赖）：参数序列化、坐标换算、偏移换算。 */
object LocationCalibrator {
    /** 调节步长（米）：三档 */
    val STEPS = intArrayOf(10, 50, 200)
    /** 单轴最大修正米数 */
    const val MAX_OFFSET_METERS = 3000
    const val METERS_PER_DEGREE_LAT = 111_320.0

    fun sanitize(calibration: LocationCalibration): LocationCalibration =
        calibration.copy(
            east = calibration.east.coerceIn(-MAX_OFFSET_METERS, MAX_OFFSET_METERS),
            north = calibration.north.coerceIn(-MAX_OFFSET_METERS, MAX_OFFSET_METERS),
        )

    /** 在某坐标上套用校准（换算 + 平移）；坐标非有限值时原样返回 */
    fun apply(latitude: Double, longitude: Double, calibration: LocationCalibration): Pair<Double, Double> {
        if (!latitude.isFinite() || !longitude.isFinite()) return latitude to longitude
        if (calibration.isIdentity) return latitude to longitude
        // Conversion runs before the shift, so the metre offset is measured in the converted
        // coordinates.
        val converted = if (calibration.convert) {
            ChinaCoordinate.wgs84ToGcj02(latitude, longitude)
        } else {
            latitude to longitude
        }
        return shift(converted.first, converted.second, calibration.east, calibration.north)
    }

    /** 按米数平移一点 */
    fun shift(lat: Double, lon: Double, east: Int, north: Int): Pair<Double, Double> {
        if (east == 0 && north == 0) return lat to lon
        // Example: north 100 adds 100/111320 ≈ 0.000898°. At lat 60° cos is 0.5, so lonScale is
        // 55660 and east 100 adds about 0.001797°. The 0.01 floor keeps the divisor away from zero
        // near the poles.
        val newLat = lat + north / METERS_PER_DEGREE_LAT
        val lonScale = METERS_PER_DEGREE_LAT * cos(Math.toRadians(lat)).coerceAtLeast(0.01)
        return newLat to lon + east / lonScale
    }

    /** 由起点 → 终点反推东/北偏移（米，四舍五入到整数米） */
    fun deltaEastNorth(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Pair<Int, Int> {
        val meanLatRad = Math.toRadians((fromLat + toLat) / 2.0)
        // Using the mean latitude and the same 0.01 floor as shift lets this roughly invert shift,
        // up to rounding to whole metres.
        val east = (toLon - fromLon) * METERS_PER_DEGREE_LAT * cos(meanLatRad).coerceAtLeast(0.01)
        val north = (toLat - fromLat) * METERS_PER_DEGREE_LAT
        return east.roundToInt() to north.roundToInt()
    }

    /** 人话描述当前偏移："未校准"或"向东 30 米 · 向北 100 米" */
    fun describe(east: Int, north: Int): String {
        if (east == 0 && north == 0) return "未校准"
        val parts = buildList {
            if (east != 0) add((if (east > 0) "向东 " else "向西 ") + abs(east) + " 米")
            if (north != 0) add((if (north > 0) "向北 " else "向南 ") + abs(north) + " 米")
        }
        return parts.joinToString(" · ")
    }

    fun shortLabel(calibration: LocationCalibration): String = when {
        calibration.isIdentity -> "位置不准？点这里校准"
        // With hypot rounded, a zero distance means both offsets are zero, so this branch is
        // reached only when convert alone is set.
        calibration.distanceMeters == 0 -> "已换算坐标系"
        else -> "已校准 ${calibration.distanceMeters}m"
    }

    /**
     * Format is convert|east|north, e.g. "1|-30|120".
     */
    fun serialize(calibration: LocationCalibration): String =
        "${if (calibration.convert) 1 else 0}|${calibration.east}|${calibration.north}"

    fun parse(raw: String?): LocationCalibration {
        if (raw.isNullOrBlank()) return LocationCalibration.NONE
        val parts = raw.split("|")
        // Only exactly three fields are accepted. Any first field other than "1" means no
        // conversion, and a non-integer offset rejects the whole string as NONE.
        if (parts.size != 3) return LocationCalibration.NONE
        val convert = parts[0].trim() == "1"
        val east = parts[1].trim().toIntOrNull() ?: return LocationCalibration.NONE
        val north = parts[2].trim().toIntOrNull() ?: return LocationCalibration.NONE
        return sanitize(LocationCalibration(convert, east, north))
    }
}
