/*
 * Navigation modes, each with a label, a hint, an app mode code and a web mode.
 */
package com.garvibex.app

/**
 * 高德导航方式（amapT: 0 驾车 2 步行 3 骑行）。
 */
enum class NavMode(val label: String, val hint: String, val amapT: Int, val webMode: String) {
    WALK("步行", "就在附近时最直接", 2, "walk"),
    BIKE("骑行", "停放点离得稍远时", 3, "ride"),
    CAR("驾车", "停得远或下雨时", 0, "car"),
}
