package com.garvibex.app

/** 一次冰箱控制：开关，及可选的模式、档位、温度（℃）。 */
data class FridgeControlCommand(
    val on: Boolean,
    val mode: FridgeMode? = null,
    val style: FridgeStyle? = null,
    val temp: Int? = null,
)
