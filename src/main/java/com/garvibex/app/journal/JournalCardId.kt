/*
 * Fixed list of five journal cards, each carrying a title and a subtitle string.
 */
package com.garvibex.app.journal

/** 每一张卡片的标识、标题与副标题。增删卡片就改这里。 */
enum class JournalCardId(val title: String, val subtitle: String) {
    GOAL("用车目标", "陪伴进度与勋章"),
    INSURANCE("保险续费", "到期倒计时与续保提醒"),
    MAINTENANCE("保养提醒", "还剩多少天 / 多少公里该保养"),
    COST("用车成本", "每月花费与分类占比"),
    FOOTPRINT("足迹", "打卡城市与心愿单"),
}
