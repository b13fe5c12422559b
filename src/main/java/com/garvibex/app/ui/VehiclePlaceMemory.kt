/*
 * Keeps one VehiclePlaceUi per combination of full size and dark theme for the life of the
 * process; rememberVehiclePlace seeds from it and writes published states back.
 */
package com.garvibex.app.ui

/**
 * 进程内的位置卡片缓存（地图图片 + 地址）。
 */
object VehiclePlaceMemory {

    // 四个槽位：全尺寸与否 × 浅深色
    private val slots = arrayOfNulls<VehiclePlaceUi>(4)

    /**
     * Example: full and dark gives index 3, dark only gives 1, and neither gives 0.
     */
    private fun slot(full: Boolean, dark: Boolean): Int = (if (full) 2 else 0) + (if (dark) 1 else 0)

    fun get(full: Boolean, dark: Boolean): VehiclePlaceUi? = slots[slot(full, dark)]

    fun put(full: Boolean, dark: Boolean, ui: VehiclePlaceUi) {
        // loading 是个瞬时中间状态，不值得记
        if (ui == VehiclePlaceUi.Loading) return
        slots[slot(full, dark)] = ui
    }

    fun clear() {
        slots.fill(null)
    }
}
