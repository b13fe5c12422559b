/*
 * Defines two osmdroid online tile sources, road and satellite, each covering zoom 3 to 18. Each
 * source is built from four URL templates that differ only in subdomain. tileUrl fills a
 * template's {z}, {x} and {y} placeholders with tile coordinates and passes the resulting URL
 * through viaHost.
 */
package com.garvibex.app.map

import com.garvibex.app.viaHost
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase

/**
 * 高德在线底图：道路图与卫星图两套瓦片源，各自在几个子域之间轮换。
 */
object AmapTileSource {
    /** 瓦片边长，单位像素。 */
    const val TILE_SIZE_PX: Int = 256

    /** 瓦片服务器的子域编号。 */
    private val SUBDOMAINS = listOf("01", "02", "03", "04")

    /**
     * Road tiles are PNG and satellite tiles are JPG, and each source lists one template per
     * subdomain.
     */
    val road: OnlineTileSourceBase = TemplateTileSource(
        "AmapRoadV4", 3, 18, ".png",
        SUBDOMAINS.map { "https://webrd$it.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=8&x={x}&y={y}&z={z}" }.toTypedArray(),
    )

    val satellite: OnlineTileSourceBase = TemplateTileSource(
        "AmapSatelliteV3", 3, 18, ".jpg",
        SUBDOMAINS.map { "https://webst$it.is.autonavi.com/appmaptile?style=6&size=1&x={x}&y={y}&z={z}" }.toTypedArray(),
    )

    /** 把模板里的 {z}、{x}、{y} 换成具体的瓦片坐标。 */
    internal fun tileUrl(template: String, z: Int, x: Int, y: Int): String =
        viaHost(template.replace("{z}", z.toString()).replace("{x}", x.toString()).replace("{y}", y.toString()))
}
