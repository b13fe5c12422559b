/*
 * Supplies the trunk tile's spec; first throws if QuickTiles lacks a "trunk" entry.
 */
package com.garvibex.app.tiles

/** 磁贴：后备箱。 */
class TrunkTileService : VehicleTileService() {
    override val spec: TileSpec = QuickTiles.ALL.first { it.id == "trunk" }
}
