package com.garvibex.app

/** 车况里坐标所在的字段。 */
enum class VehicleLocationSource(val keys: Pair<String, String>, val label: String) {
    NAMED("latitude" to "longitude", "车辆定位"),
    SIGNAL("3725" to "3724", "车辆信号"),
}
