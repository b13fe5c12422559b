/*
 * Defines the fixed expense categories, each pairing a stored id with a label, a one-character
 * short form, a hue value and a glyph; the companion gives a display order and maps stored ids
 * back to entries.
 */
package com.garvibex.app.journal

enum class CostCategory(val id: String, val label: String, val short: String, val hue: Float, val glyph: MedalGlyph) {
    CHARGE   ("charge",    "充电", "充", 0.36f, MedalGlyph.BOLT),
    FUEL     ("fuel",      "加油", "油", 0.07f, MedalGlyph.FUEL),
    INSURANCE("insurance", "保险", "保", 0.58f, MedalGlyph.SHIELD),
    WASH     ("wash",      "洗车", "洗", 0.50f, MedalGlyph.DROPLET),
    SERVICE  ("service",   "维修保养", "修", 0.02f, MedalGlyph.WRENCH),
    PARKING  ("parking",   "停车", "停", 0.72f, MedalGlyph.PARKING),
    TOLL     ("toll",      "过路", "路", 0.13f, MedalGlyph.TOLL),
    OTHER    ("other",     "其他", "其", 0.00f, MedalGlyph.GRID);
    companion object {
        /**
         * This order differs from declaration order, so iterating entries gives a different
         * sequence.
         */
        val ordered = listOf(CHARGE, FUEL, PARKING, TOLL, WASH, SERVICE, INSURANCE, OTHER)
        /**
         * Any null or unmatched id falls back to OTHER, so "gas" or null yields OTHER rather than
         * failing.
         */
        fun byId(id: String?): CostCategory = entries.firstOrNull { it.id == id } ?: OTHER
    }
}
