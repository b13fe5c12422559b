package com.garvibex.app

/** 车载冰箱的工作模式（车况信号值 → 模式）。 */
enum class FridgeMode(val signal: Int, val label: String) {
    COOL(1, "制冷"),
    HEAT(2, "制热");

    companion object {
        fun fromSignal(value: Int?): FridgeMode? = entries.firstOrNull { it.signal == value }
    }
}
