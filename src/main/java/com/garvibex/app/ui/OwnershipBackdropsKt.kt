@file:JvmName("OwnershipBackdropsKt")

package com.garvibex.app.ui

import kotlin.random.Random

/** Pick logic for [OwnershipBackdrops.randomOther].
 *  Returns a random element of [pool] that is NOT [current], or null
 *  when no such element exists (empty pool or only [current] present). */
internal fun pickOtherId(pool: List<String>, current: String?, random: Random): String? {
    // A null current filters nothing, and every copy of current is removed.
    val others = pool.filter { it != current }
    if (others.isEmpty()) return null
    return others[random.nextInt(others.size)]
}
