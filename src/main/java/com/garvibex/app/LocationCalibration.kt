/*
 * Immutable calibration value made of an optional datum conversion and an east/north metre shift;
 * the derived flags let callers skip all work when nothing is set.
 */
package com.garvibex.app

import kotlin.math.roundToInt

/**
 * 车机定位校准参数：可选的坐标系换算加整体平移（[east]/[north]，单位米）。
 */
data class LocationCalibration(
    /** true 则先做 WGS84→GCJ-02 换算 */
    val convert: Boolean = false,
    /** 向东修正米数，负数为向西 */
    val east: Int = 0,
    /** 向北修正米数，负数为向南 */
    val north: Int = 0,
) {
    val hasOffset: Boolean get() = east != 0 || north != 0
    /** 全默认（不换算不偏移）：坐标原样使用，等同"未校准" */
    val isIdentity: Boolean get() = !convert && !hasOffset

    /** 偏移量级（米） */
    val distanceMeters: Int get() = kotlin.math.hypot(east.toDouble(), north.toDouble()).roundToInt()

    companion object {
        // It equals the default constructor, so any all-default calibration compares equal to
        // NONE.
        val NONE = LocationCalibration()
    }
}
