/*
 * Converts between zoom level and ground distance, where each zoom step halves the metres per
 * pixel and the result is scaled by cos(latitude). zoomForSpan and spanOfZoom are inverses up to
 * clamping, since both apply tileScale consistently.
 */
package com.garvibex.app.map

import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.pow

/**
 * 比例尺与缩放层级之间的纯计算。
 */
object MapScale {
    /** 缩放层级的下限/上限，以及无法计算时退回的默认层级。 */
    const val MIN_ZOOM = 12.0
    const val MAX_ZOOM = 18.0
    const val DEFAULT_ZOOM = 17.0

    /** 默认的可见距离，单位米。 */
    const val DEFAULT_SPAN_METERS = 350.0

    /** 赤道处 zoom=0 时每像素对应的米数。 */
    private const val EQUATOR_METERS_PER_TILE = 156_543.033_92

    /** 瓦片边长，单位像素。 */
    const val TILE_PX = 256.0

    /** 给定纬度（钳到 ±85°）和缩放层级，返回每像素对应的米数。 */
    fun metersPerPixel(latitude: Double, zoom: Double): Double {
        // Clamping keeps cos away from zero near the poles, where the result would otherwise
        // collapse toward zero.
        val latRad = Math.toRadians(latitude.coerceIn(-85.0, 85.0))
        return EQUATOR_METERS_PER_TILE * cos(latRad) / 2.0.pow(zoom)
    }

    /**
     * A NaN or infinite zoom falls back to the default instead of being clamped.
     */
    fun clampZoom(zoom: Double): Double = if (zoom.isFinite()) zoom.coerceIn(MIN_ZOOM, MAX_ZOOM) else DEFAULT_ZOOM

    /**
     * 让宽 [viewportPx] 像素的视口覆盖 [spanMeters] 米所需的缩放层级，钳到
     * [MIN_ZOOM]-[MAX_ZOOM]；[tileScale] 是瓦片的显示缩放系数。输入无效时返回 [DEFAULT_ZOOM]。
     */
    fun zoomForSpan(
        spanMeters: Double,
        viewportPx: Float,
        latitude: Double,
        tileScale: Float = 1f,
    ): Double {
        if (!spanMeters.isFinite() || spanMeters <= 0.0 || viewportPx <= 0f || tileScale <= 0f) {
            return DEFAULT_ZOOM
        }
        // For example, 350 m across 1080 px at tileScale 1 gives about 0.324 m/px; at the equator
        // log2(156543/0.324) is about 18.9, which is clamped to 18.
        val targetMetersPerPx = spanMeters * tileScale / viewportPx
        // Guards against extreme inputs overflowing to infinity or underflowing to zero, which
        // would make log2 infinite.
        if (!targetMetersPerPx.isFinite() || targetMetersPerPx <= 0.0) return DEFAULT_ZOOM
        val latRad = Math.toRadians(latitude.coerceIn(-85.0, 85.0))
        val rawZoom = log2(EQUATOR_METERS_PER_TILE * cos(latRad) / targetMetersPerPx)
        return clampZoom(rawZoom)
    }

    /** 给定缩放层级，反算宽 [viewportPx] 像素的视口能看到多少米；视口宽不为正时返回 0。 */
    fun spanOfZoom(
        zoom: Double,
        viewportPx: Float,
        latitude: Double,
        tileScale: Float = 1f,
    ): Double {
        if (viewportPx <= 0f) return 0.0
        return metersPerPixel(latitude, zoom) * viewportPx / tileScale
    }
}
