/*
 * Orders clips by timeMs with the larger value first, by swapping the arguments to compareValues.
 */
package com.garvibex.app.geely

import kotlin.comparisons.compareValues

/** 降序比较器：时间从新到旧。 */
class ListAllTimeDescending : Comparator<RecorderClip> {
    override fun compare(a: RecorderClip, b: RecorderClip): Int {
            return compareValues(b.timeMs, a.timeMs)
    }
}
