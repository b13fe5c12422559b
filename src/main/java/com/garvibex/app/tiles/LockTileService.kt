/*
 * Binds the lock tile to the "lock" spec in QuickTiles.
 */
package com.garvibex.app.tiles

class LockTileService : VehicleTileService() { override val spec = QuickTiles.ALL.first { it.id == "lock" } }
