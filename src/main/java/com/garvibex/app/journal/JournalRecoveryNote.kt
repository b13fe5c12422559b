package com.garvibex.app.journal

/**
 * 自动补录提示。
 *
 * [fromKey]：空窗起始日
 * [costs]  ：本次补录的新增花费条数
 * [checkins]：本次补录的新增打卡时段条数
 * [kmDays] ：本次估算里程的天数
 */
data class JournalRecoveryNote(
    val fromKey: String,
    val costs: Int,
    val checkins: Int,
    val kmDays: Int,
    /** 自动补录标记（默认 true） */
    val auto: Boolean = true
)
