/*
 * Combines the global quick-switch mode with a separate dot toggle for the car and for the card,
 * and resolves which QuickTarget carries the switch for each part. effectiveTarget then lays a
 * lock override on top of that result.
 */
package com.garvibex.app

/**
 * 快捷切换意图 = 模式 + 每一份自己的「小白点显不显示」开关。
 *
 * [mode] 决定全局怎么换（谁承载点击）；[carDot]/[cardDot] 只在
 * `mode == DOT` 时才有意义——切回 DOT 时保持之前选的样子。
 */
data class QuickSwitchPrefs(
    val mode: QuickSwitchMode = QuickSwitchMode.DOT,
    val carDot: Boolean = true,
    val cardDot: Boolean = true,
) {
    val carTarget: QuickTarget get() = target(carDot)
    val cardTarget: QuickTarget get() = target(cardDot)

    /**
     * For example, mode DOT with cardDot false gives NONE for the card only. TAP and OFF ignore
     * the dot flag entirely.
     */
    private fun target(dotEnabled: Boolean): QuickTarget = when (mode) {
        QuickSwitchMode.DOT -> if (dotEnabled) QuickTarget.DOT else QuickTarget.NONE
        QuickSwitchMode.TAP -> QuickTarget.TAP
        QuickSwitchMode.OFF -> QuickTarget.NONE
    }

    /**
     * 某一份真正该承载「换壁纸」的方式 —— 在 [carTarget]/[cardTarget] 基础上再罩一层
     * 「[customLocked] → 关闭」：此时小白点和点击换壁纸同时消失。
     */
    fun effectiveTarget(part: QuickPart, customLocked: Boolean): QuickTarget {
        if (customLocked) return QuickTarget.NONE
        return when (part) {
            QuickPart.CAR -> carTarget
            QuickPart.CARD -> cardTarget
        }
    }
}
