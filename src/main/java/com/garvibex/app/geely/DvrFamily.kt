/*
 * Three chip families, each pairing a display label with text listing car models.
 */
package com.garvibex.app.geely

/**
 * 行车记录仪芯片家族及对应车型。
 */
enum class DvrFamily(val label: String, val models: String) {
    NOVATEK("联咏", "银河 A7 / 星瑞 / 星舰 7 / 星耀 7（原版「通用二」）"),
    MSTAR   ("Mstar", "银河 E5 / 星耀 8 / 25 星舰 7（原版「通用一」）"),
    VCAM    ("vcam",  "银河 L6（原版「通用三」）"),
}
