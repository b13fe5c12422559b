/*
 * Defines the three ways the home screen can offer a quick wallpaper switch and restores one from
 * a saved name or from the older dot toggle, with DOT as the fallback.
 */
package com.garvibex.app

/** 谁承载「换壁纸」快捷键：小白点、点击本体，或都关掉。 */
enum class QuickSwitchMode(val label: String, val desc: String) {
    DOT("小白点", "两块右上角各挂一颗会呼吸的小白点，点白点换一张。下面可以只留其中一个。"),
    TAP("点击切换", "不显示小白点，直接点车模或相伴卡本体就换一张。画面更干净，但没有可见提示。"),
    OFF("关闭", "首页不提供快捷切换，换壁纸请到「个性化」里手动选。适合固定一套、不想被误触的情况。");

    companion object {
        /** 从保存的名字还原；认不出就给默认 [DOT]。 */
        fun fromPreference(raw: String?): QuickSwitchMode =
            entries.firstOrNull { it.name == raw } ?: DOT

        /**
         * 从旧的「小白点开关」复刻出等价模式：
         * 显式存过模式就按它；否则老的开关设了 false → OFF，
         * 其余情况（true 或从未存过）→ DOT。
         */
        fun fromLegacy(rawMode: String?, legacyDotEnabled: Boolean?): QuickSwitchMode = when {
            // A saved mode name wins even when it is unknown, so it resolves to DOT and the legacy
            // toggle is never consulted.
            rawMode != null -> fromPreference(rawMode)
            legacyDotEnabled == false -> OFF
            else -> DOT
        }
    }
}
