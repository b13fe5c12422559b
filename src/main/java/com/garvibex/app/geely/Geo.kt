package com.garvibex.app.geely

import com.garvibex.app.ChinaCoordinate

/** 坐标换算：车端上报 WGS-84，国内地图用 GCJ-02。 */
object Geo {
    /** WGS-84 → GCJ-02；国境外的坐标原样返回。 */
    fun wgsToGcj(lat: Double, lon: Double): Pair<Double, Double> = ChinaCoordinate.wgs84ToGcj02(lat, lon)
}
