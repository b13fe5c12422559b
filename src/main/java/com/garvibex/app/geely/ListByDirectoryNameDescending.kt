/*
 * Adds a tie-breaker to previous: only when it returns 0 are clips ordered by name descending,
 * e.g. "b" before "a".
 */
package com.garvibex.app.geely

import kotlin.comparisons.compareValues

/** 先用 previous 比较，相同时再按名称降序。 */
class ListByDirectoryNameDescending(private val previous: Comparator<RecorderClip>) : Comparator<RecorderClip> {
    override fun compare(a: RecorderClip, b: RecorderClip): Int {
            val c = previous.compare(a, b)
            return if (c != 0) c else compareValues(b.name, a.name)
    }
}
