/*
 * Keeps the home screen's card order as a comma-separated string of HomeCardId names, which parse
 * reads and serialize writes. parse maps legacy names, drops unknown and repeated entries, and
 * upgrades layouts saved under an older VERSION. A list equal to PREVIOUS_DEFAULT becomes DEFAULT,
 * and each ADDED_IN card still absent is placed after its nearest DEFAULT predecessor. visible,
 * hidden and restore take journal-backed cards out while the journal is off and put them back at
 * their stored index.
 */
package com.garvibex.app

/** 主页模块布局：解析、序列化、显隐过滤与按版本合并新增模块。 */
object HomeCardLayout {
    /**
     * parse merges only when savedVersion is below this, so an ADDED_IN key above it is never
     * applied.
     */
    const val VERSION = 8

    val DEFAULT = listOf(
        HomeCardId.AC,
        HomeCardId.LOCATION,
        HomeCardId.TIRE_TRIP,
        HomeCardId.HEALTH,
        HomeCardId.CHARGE_CYCLE,
        HomeCardId.COMPOSITION,
        HomeCardId.RANK,
        HomeCardId.OWNERSHIP,
    )

    /**
     * A saved list equal to this, order included, counts as untouched and is swapped for DEFAULT.
     */
    private val PREVIOUS_DEFAULT = listOf(
        HomeCardId.AC,
        HomeCardId.LOCATION,
        HomeCardId.TIRE_TRIP,
        HomeCardId.HEALTH,
        HomeCardId.COMPOSITION,
        HomeCardId.RANK,
        HomeCardId.OWNERSHIP,
    )

    /**
     * Names no longer in HomeCardId, mapped to their replacement.
     */
    private val LEGACY_IDS = mapOf("DESTINATION" to HomeCardId.LOCATION)

    /**
     * mergeNewCards walks the keys from savedVersion + 1 through VERSION.
     */
    private val ADDED_IN = mapOf(
        2 to listOf(HomeCardId.HEALTH),
        6 to listOf(HomeCardId.LOCATION),
        8 to listOf(HomeCardId.CHARGE_CYCLE),
    )

    /**
     * Null means nothing saved and gives DEFAULT, while blank gives an empty list; e.g.
     * "AC,DESTINATION,LOCATION,X" at VERSION gives [AC, LOCATION], as DESTINATION maps to
     * LOCATION, distinct drops the repeat and X is dropped.
     */
    fun parse(raw: String?, savedVersion: Int = VERSION): List<HomeCardId> {
        if (raw == null) return DEFAULT
        val list = if (raw.isBlank()) emptyList() else raw.split(',')
            .mapNotNull { s -> s.trim().let { t -> HomeCardId.entries.find { it.name == t } ?: LEGACY_IDS[t] } }
            .distinct()
        if (savedVersion >= VERSION) return list
        val base = if (list == PREVIOUS_DEFAULT) DEFAULT else list
        return mergeNewCards(base, savedVersion)
    }

    fun serialize(cards: List<HomeCardId>): String = cards.distinct().joinToString(",") { it.name }

    fun hidden(cards: List<HomeCardId>): List<HomeCardId> =
        HomeCardId.entries.filter { it !in cards }

    fun usesJournal(card: HomeCardId): Boolean =
        card == HomeCardId.INSURANCE || card == HomeCardId.MAINTENANCE || card == HomeCardId.CHARGE_CYCLE

    fun visible(cards: List<HomeCardId>, journalEnabled: Boolean): List<HomeCardId> =
        if (journalEnabled) cards else cards.filterNot(::usesJournal)

    fun hidden(cards: List<HomeCardId>, journalEnabled: Boolean): List<HomeCardId> =
        hidden(cards).filter { journalEnabled || !usesJournal(it) }

    /**
     * Missing journal cards go back at their stored index clamped to the layout size; e.g. visible
     * [AC, HEALTH] with stored [AC, CHARGE_CYCLE, HEALTH] gives [AC, CHARGE_CYCLE, HEALTH].
     * Non-journal cards are never re-added.
     */
    fun restore(visible: List<HomeCardId>, stored: List<HomeCardId>): List<HomeCardId> =
        stored.foldIndexed(visible) { index, layout, card ->
            if (!usesJournal(card) || card in layout) layout
            else layout.toMutableList().apply { add(index.coerceIn(0, size), card) }
        }

    /**
     * An out-of-range from, including any from on an empty list, returns the list unchanged; to is
     * clamped, so move(0, 9) on three cards sends the first card to the end.
     */
    fun move(cards: List<HomeCardId>, from: Int, to: Int): List<HomeCardId> {
        if (from !in cards.indices) return cards
        val target = to.coerceIn(0, cards.lastIndex)
        if (from == target) return cards
        return cards.toMutableList().apply { add(target, removeAt(from)) }
    }

    private fun mergeNewCards(saved: List<HomeCardId>, savedVersion: Int): List<HomeCardId> {
        var current = saved
        for (version in savedVersion + 1..VERSION) {
            for (card in ADDED_IN[version].orEmpty()) {
                if (card in current) continue
                current = insertByDefaultOrder(current, card)
            }
        }
        return current
    }

    /**
     * Cards absent from DEFAULT are skipped, and a card with no predecessor present is prepended;
     * e.g. LOCATION into [AC, HEALTH] finds AC and goes to index 1.
     */
    private fun insertByDefaultOrder(list: List<HomeCardId>, card: HomeCardId): List<HomeCardId> {
        val defaultIndex = DEFAULT.indexOf(card)
        if (defaultIndex < 0) return list
        for (i in defaultIndex - 1 downTo 0) {
            val previousIndex = list.indexOf(DEFAULT[i])
            if (previousIndex >= 0) {
                return list.toMutableList().apply { add(previousIndex + 1, card) }
            }
        }
        return listOf(card) + list
    }

}
