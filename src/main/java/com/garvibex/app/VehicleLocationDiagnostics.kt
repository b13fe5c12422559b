package com.garvibex.app

/** 位置的说明文字：为什么没有可用坐标、坐标取自哪里。 */
object VehicleLocationDiagnostics {
    /** 有可用坐标时为 null。 */
    fun describe(values: Map<String, Any?>): String? {
        val selected = VehicleLocationDomain.selectUsable(values)
        return when {
            VehicleLocationDomain.isUsable(selected.pair) -> null
            selected.pair.hasAnyValue() -> "车辆上报的坐标无效"
            else -> "车辆未上报位置"
        }
    }

    /** 没有可用坐标时为 null。 */
    fun describeSource(values: Map<String, Any?>): String? =
        VehicleLocationDomain.selectUsable(values).takeIf { VehicleLocationDomain.isUsable(it.pair) }?.source?.label
}
