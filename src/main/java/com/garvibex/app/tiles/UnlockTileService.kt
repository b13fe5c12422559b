/*
 * Supplies the unlock tile's spec; first throws if QuickTiles lacks an "unlock" entry.
 */
package com.garvibex.app.tiles

/** 磁贴：解锁。 */
class UnlockTileService : VehicleTileService() {
    override val spec: TileSpec = QuickTiles.ALL.first { it.id == "unlock" }
}
