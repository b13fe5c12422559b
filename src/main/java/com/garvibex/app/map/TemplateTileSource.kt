/*
 * An osmdroid online tile source with a fixed 256-pixel tile size. Each tile URL is built by
 * passing baseUrl and the zoom, x and y decoded from the tile index to AmapTileSource.tileUrl.
 */
package com.garvibex.app.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * 用 [AmapTileSource] 按 base 串和 zoom/x/y 拼出瓦片 URL。
 */
internal class TemplateTileSource(
    name: String,
    minZoom: Int,
    maxZoom: Int,
    extension: String,
    templates: Array<String>,
) : OnlineTileSourceBase(
    name, minZoom, maxZoom,
    256, extension, templates
) {
    override fun getTileURLString(pMapTileIndex: Long) =
        AmapTileSource.tileUrl(baseUrl, MapTileIndex.getZoom(pMapTileIndex), MapTileIndex.getX(pMapTileIndex), MapTileIndex.getY(pMapTileIndex))
}
