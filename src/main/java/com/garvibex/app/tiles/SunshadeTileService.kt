package com.garvibex.app.tiles

/** 遮阳帘磁贴 */
class SunshadeTileService : VehicleTileService() {
    /**
     * first() throws if "sunshade" is absent from QuickTiles.ALL, so ids must stay in sync.
     */
    override val spec = QuickTiles.ALL.first { it.id == "sunshade" }
}
