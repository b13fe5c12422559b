package com.garvibex.app.ui

import com.garvibex.app.VehicleCapabilities

/**
 * 车辆云控制项。[toggle] 为 true 表示带开/关两态；[available] 决定该项在当前车型能力下是否可用。
 */
internal data class ControlAction(
    val id: String,
    val label: String,
    val iconRes: Int,
    val toggle: Boolean = false,
    val available: (VehicleCapabilities) -> Boolean = { true },
)
