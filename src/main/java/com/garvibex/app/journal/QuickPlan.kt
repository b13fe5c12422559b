/*
 * Wraps an ordered list of quick actions and picks out the first cost and the first check-in;
 * describe renders every action, in list order, as one line.
 */
package com.garvibex.app.journal

/**
 * 一次快速记录要做的几件事：记一笔消费、在某个城市打卡。
 */
data class QuickPlan(val actions: List<QuickAction>) {
    /**
     * Any later Cost actions are ignored, and the result is null when there are none.
     */
    val cost: ParsedCost? get() = actions.filterIsInstance<QuickAction.Cost>().firstOrNull()?.parsed
    val checkin: QuickAction.Checkin? get() = actions.filterIsInstance<QuickAction.Checkin>().firstOrNull()

    val isEmpty: Boolean get() = actions.isEmpty()

    /** 把每件事写成一小段，用 " · " 连成一行。 */
    fun describe(): String = actions.joinToString(" · ") { action ->
        when (action) {
            is QuickAction.Cost -> "${action.parsed.category.label} ¥${CostStats.money(action.parsed.amount)}"
            is QuickAction.Checkin -> "${action.city.name}打卡"
        }
    }
}
