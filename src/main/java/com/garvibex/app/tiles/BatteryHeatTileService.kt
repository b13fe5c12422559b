/*
 * Binds the battery preheat tile to its QuickTiles spec by id.
 */
package com.garvibex.app.tiles

/** 电池预热磁贴 —— 纯动作（点一下开启预热），无对应"关闭" */
class BatteryHeatTileService : VehicleTileService() {
    override val spec = QuickTiles.ALL.first { it.id == "batteryPreheat" }
}
