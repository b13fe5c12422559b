package com.garvibex.app

import android.content.Context

/** 定位锚点的本机存储（一车一份，换车/登出时置空）。 */
object VehicleLocationAnchorStore {
    private const val PREFS = "garvibex_location_anchor"

    fun load(context: Context): LocationAnchor? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.contains("since")) return null
        return LocationAnchor(
            Double.fromBits(p.getLong("lat", 0L)),
            Double.fromBits(p.getLong("lon", 0L)),
            p.getLong("since", 0L),
        )
    }

    /** null 清除。 */
    fun save(context: Context, anchor: LocationAnchor?) {
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear()
        if (anchor != null) {
            e.putLong("lat", anchor.latitude.toRawBits()).putLong("lon", anchor.longitude.toRawBits())
                .putLong("since", anchor.since)
        }
        e.apply()
    }
}
