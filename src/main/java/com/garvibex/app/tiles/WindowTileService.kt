/*
 * Supplies the window tile's spec; first throws if QuickTiles lacks a "window" entry.
 */
package com.garvibex.app.tiles

/** 磁贴：车窗。 */
class WindowTileService : VehicleTileService() {
    override val spec: TileSpec = QuickTiles.ALL.first { it.id == "window" }
}
