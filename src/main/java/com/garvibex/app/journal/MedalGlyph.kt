/*
 * Icon identifiers for medals; several medals share the same glyph.
 */
package com.garvibex.app.journal

/** 徽章内的图标标识。 */
enum class MedalGlyph {
    SPROUT, LEAF, CALENDAR, SUN, MOON, STAR, HEART, CROWN,
    FLAG, ROAD, CAR, COMPASS, MOUNTAIN, GEM, TROPHY,
    MAP_PIN, CITY, GRID,
    COIN, RECEIPT, BOLT, FUEL, WRENCH, DROPLET, SHIELD, TOLL, PARKING, TARGET, GAUGE, HOURGLASS,
}
