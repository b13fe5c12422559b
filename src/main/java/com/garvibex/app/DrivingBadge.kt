package com.garvibex.app

/** 车况总览的「行驶状态」标识。 */
data class DrivingBadge(
    val label: String,
    /** 行驶中为速度文案；充电中为可选的剩余充满文案；其余 null。 */
    val detail: String? = null,
    val gear: String? = null,
    val tone: DrivingTone,
)
