/*
 * Binds the air-conditioning tile to the "ac" spec in QuickTiles.
 */
package com.garvibex.app.tiles

class ClimateTileService : VehicleTileService() { override val spec = QuickTiles.ALL.first { it.id == "ac" } }
