package com.garvibex.app

/** 车载冰箱的运行档位（车况信号值 → 档位）。 */
enum class FridgeStyle(val signal: Int, val label: String) {
    ECO(1, "节能"),
    STRONG(2, "强劲");

    companion object {
        fun fromSignal(value: Int?): FridgeStyle? = entries.firstOrNull { it.signal == value }
    }
}
