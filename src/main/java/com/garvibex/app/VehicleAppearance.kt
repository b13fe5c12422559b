package com.garvibex.app

// 车身外观快照：把型号和颜色收成可比较的一份。
data class VehicleAppearance(val model: String, val color: VehicleColorOption)
