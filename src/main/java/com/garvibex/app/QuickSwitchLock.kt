/*
 * Holds fixed Chinese notice strings about hiding random image switching. settings joins the part
 * names with a Chinese enumeration comma into one sentence.
 */
package com.garvibex.app

/**
 * 首页手点切背景 / 车模的防误触提示文案。
 */
internal object QuickSwitchLock {
    const val PART_CAR = "车模（自定义壁纸）"
    const val PART_CARD = "相伴卡（自定义背景）"

    const val BACKDROP = "为避免误触换掉这张图，相伴卡的随机换背景入口已自动收起。"
    const val WALLPAPER = "为避免误触换掉这张图，首页的随机换壁纸入口（小白点 / 点车模）已自动收起。"

    const val PICK_ADVICE = "挑图建议：把画面主体放在上半屏、下半屏尽量留空。首页的车模和卡片都压在下半屏，主体放低了会被挡住。"

    fun settings(parts: List<String>) = "已自动收起" + parts.joinToString("、") + "的随机切换，避免误触把图换掉；要换图请到「个性化」里选。"
}
