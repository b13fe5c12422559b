/*
 * Medal tiers from lowest to highest, assigned by position within each group.
 */
package com.garvibex.app.journal

enum class MedalTier { BRONZE, SILVER, GOLD, PLATINUM }
