/*
 * Parses one free-form sentence into a QuickPlan of check-in and cost actions, combining the city
 * lookup, the cost parser and a list of check-in words; HINTS holds example prompts.
 */
package com.garvibex.app.journal

import java.time.LocalDate

object QuickLog {
    /** 解析句子到动作；没有任何可识别内容（无城市、无金额）→ null。 */
    fun parse(raw: String, today: LocalDate = JournalDates.today()): QuickPlan? {
        val text = CostParser.normalize(raw)
        if (text.isBlank()) return null

        val city = CityCatalog.findInText(text)
        // A check-in word anywhere in the normalised text counts, not only one next to the city.
        val looksCheckin = city != null && CHECKIN_WORDS.any { text.contains(it) }
        val parsedCost = CostParser.parse(text, today)
        val date = CostParser.detectDate(text, today) ?: JournalDates.startOfDay(today)

        val actions = buildList {
            // 有金额且没有打卡词时，就不再额外打卡。
            if (city != null && (looksCheckin || parsedCost == null)) add(QuickAction.Checkin(city, date))
            parsedCost?.let { add(QuickAction.Cost(it)) }
        }.ifEmpty { null } ?: return null
        return QuickPlan(actions)
    }

    private val CHECKIN_WORDS = listOf(
        "打卡", "点亮", "插旗", "到了", "抵达", "去过", "去了", "来到",
        "开到", "走到", "玩过", "逛过", "路过", "出差到", "旅行到",
    )

    val HINTS = listOf(
        "说一句「今天充电花了 50」",
        "或者「今天点亮了杭州」",
        "长按说话，点一下打字",
        "说错了没关系，记完还能删",
    )
}
