/*
 * Converts between a ground span in metres and a square image edge in pixels using Web Mercator
 * scale. Latitude is clamped to ±85°, zoom to 1–20 and sizes to 32–1024.
 */
package com.garvibex.app

import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * 地图取景工具：在"可见范围（米）"与图像边长（像素）之间换算。
 */
object MapFraming {
    /** 换算所用的默认缩放级 */
    const val MAX_ZOOM = 17
    /** 图像边长的合理区间 */
    const val MIN_SIZE = 32
    const val MAX_SIZE = 1024
    /** 缩略图的可见范围（米） */
    const val THUMB_SPAN_METERS = 200.0
    /** 完整视图的可见范围（米） */
    const val FULL_SPAN_METERS = 350.0
    /** 缩放级 0 时赤道上每像素米数（Web 墨卡托） */
    private const val EQUATOR_METERS_PER_TILE = 156543.03392

    /** 纬度 [latitude] 上、级数 [zoom] 下，地图上一像素代表的实地米数 */
    fun metersPerPixel(latitude: Double, zoom: Int = MAX_ZOOM): Double {
        val lat = latitude.coerceIn(-85.0, 85.0)
        // At latitude 0 and zoom 17 this is 156543.03392/131072 ≈ 1.194 m per pixel.
        return cos(Math.toRadians(lat)) * EQUATOR_METERS_PER_TILE / (1 shl zoom.coerceIn(1, 20))
    }

    /**
     * 覆盖 [spanMeters] 米所需的图像边长（像素），限制在 [MIN_SIZE]~[MAX_SIZE]；
     * 范围无效时返回 [MIN_SIZE]。
     */
    fun requestSize(spanMeters: Double, latitude: Double, zoom: Int = MAX_ZOOM): Int {
        if (!spanMeters.isFinite() || spanMeters <= 0) return MIN_SIZE
        // Example: a 200 m thumbnail at the equator is 200/1.194 ≈ 167 px, and at 60° about 335
        // px.
        val pixels = (spanMeters / metersPerPixel(latitude, zoom)).roundToInt()
        return pixels.coerceIn(MIN_SIZE, MAX_SIZE)
    }

    /** 给定图像边长（像素），它覆盖的实地米数 */
    fun spanOfSize(size: Int, latitude: Double, zoom: Int = MAX_ZOOM): Double =
        size.coerceIn(MIN_SIZE, MAX_SIZE) * metersPerPixel(latitude, zoom)
}
