package com.garvibex.app.tiles

/** 鸣笛寻车磁贴 —— 纯动作（按一下鸣笛），无 on/off 之分 */
class HornTileService : VehicleTileService() {
    /**
     * first() throws if "horn" is absent from QuickTiles.ALL, so ids must stay in sync.
     */
    override val spec = QuickTiles.ALL.first { it.id == "horn" }
}
