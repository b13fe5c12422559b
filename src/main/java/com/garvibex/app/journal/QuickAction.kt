/*
 * Closed set of actions QuickLog builds from a sentence: cost or check-in.
 */
package com.garvibex.app.journal

sealed interface QuickAction {
    /** 要写入的成本。 */
    data class Cost(val parsed: ParsedCost) : QuickAction

    /** 打卡城市 + 日期。 */
    data class Checkin(val city: City, val date: Long) : QuickAction
}
