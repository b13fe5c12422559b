package com.garvibex.app

/** 上周能耗构成（行车 / 空调 / 其他）。 */
data class EnergyComposition(val slices: List<EnergySlice>) {
    val totalKwh: Double get() = slices.sumOf { it.kwh }

    /** 有任一份电量大于 0 才算有数据。 */
    val hasAny: Boolean get() = slices.any { it.kwh > 0.0 }
}
