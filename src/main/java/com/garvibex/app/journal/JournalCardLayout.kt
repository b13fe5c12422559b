package com.garvibex.app.journal

object JournalCardLayout {
    const val VERSION = 2

    // first-install order.
    val DEFAULT = listOf(
        JournalCardId.COST,
        JournalCardId.INSURANCE,
        JournalCardId.MAINTENANCE,
        JournalCardId.GOAL,
        JournalCardId.FOOTPRINT,
    )

    // v1's factory order, kept only to recognize an install that never touched
    // the layout — so it moves to the upgraded default.
    private val PREVIOUS_DEFAULT = listOf(
        JournalCardId.INSURANCE,
        JournalCardId.MAINTENANCE,
        JournalCardId.GOAL,
        JournalCardId.COST,
        JournalCardId.FOOTPRINT,
    )

    // card ids introduced by each layout version — lets an upgrading user
    // merge a new card into their saved order instead of reverting to DEFAULT.
    private val ADDED_IN: Map<Int, List<JournalCardId>> = emptyMap()

    fun parse(raw: String?, savedVersion: Int = VERSION): List<JournalCardId> {
        // A null value (nothing saved) gives DEFAULT. Unknown names are dropped and repeats keep
        // their first position.
        val parsed = raw?.let {
            if (it.isBlank()) emptyList()
            else it.split(',')
                .mapNotNull { name -> JournalCardId.entries.firstOrNull { card -> card.name == name.trim() } }
                .distinct()
        } ?: return DEFAULT
        // A layout saved at this version or newer is returned as stored. Only older saves get the
        // v1-default swap and the new-card merge.
        if (savedVersion >= VERSION) return parsed
        // a blank saved value means every card is hidden — do not touch it.
        if (raw.isBlank()) return parsed
        // This is an order-sensitive match, so any reordering of the v1 cards keeps the user's
        // order.
        val base = if (parsed == PREVIOUS_DEFAULT) DEFAULT else parsed
        return mergeNewCards(base, savedVersion)
    }

    fun serialize(cards: List<JournalCardId>): String = cards.distinct().joinToString(",") { it.name }

    /**
     * Hidden cards come back in enum order.
     */
    fun hidden(cards: List<JournalCardId>): List<JournalCardId> = JournalCardId.entries.filterNot { it in cards }

    // adds every card introduced after savedVersion that the saved order
    // does not contain yet, keeping the user's positions for the others.
    private fun mergeNewCards(saved: List<JournalCardId>, savedVersion: Int): List<JournalCardId> {
        var result = saved
        for (version in (savedVersion + 1)..VERSION) {
            for (newCard in ADDED_IN[version] ?: emptyList()) {
                if (newCard in result) continue
                result = insertByDefaultOrder(result, newCard)
            }
        }
        return result
    }

    // inserts the card right below the nearest preceding DEFAULT neighbor
    // present in the list, or at the top if there is none.
    private fun insertByDefaultOrder(list: List<JournalCardId>, card: JournalCardId): List<JournalCardId> {
        val defaultIndex = DEFAULT.indexOf(card)
        // A card absent from DEFAULT is never added.
        if (defaultIndex < 0) return list
        var i = defaultIndex - 1
        while (i >= 0) {
            val pos = list.indexOf(DEFAULT[i])
            // For example, inserting GOAL into [COST, MAINTENANCE] finds MAINTENANCE at 1 and
            // gives [COST, MAINTENANCE, GOAL].
            if (pos >= 0) return list.toMutableList().apply { add(pos + 1, card) }
            i--
        }
        return listOf(card) + list
    }
}
