package com.garvibex.app

/** 能耗构成中的一份：名称与电量（kWh）。 */
data class EnergySlice(val label: String, val kwh: Double)
