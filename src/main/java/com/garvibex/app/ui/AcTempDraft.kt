/*
 * Parses, clamps and steps air-conditioning temperatures in whole degrees within the 16 to 32
 * range. The value to show prefers the pending value, then the remote value, then 24.
 */
package com.garvibex.app.ui

import kotlin.math.roundToInt

object AcTempDraft {
    const val MIN = 16
    const val MAX = 32
    const val DEFAULT = 24

    // 解析温度文本：可带 ℃ / °C / ° / C 后缀，可为浮点，四舍五入后超出范围返回 null
    fun parse(raw: String?): Int? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        // The longer "°C" is stripped before "°" and "C", so " 24.6℃ " becomes 24.6, which rounds
        // to 25, while "15.4" rounds to 15 and is rejected.
        val value = text
            .removeSuffix("℃")
            .removeSuffix("°C")
            .removeSuffix("°")
            .removeSuffix("C")
            .trim()
            .toDoubleOrNull()
            ?: return null
        if (value.isNaN() || value.isInfinite()) return null
        val rounded = value.roundToInt()
        return rounded.takeIf { it in MIN..32 }
    }

    // 待确认值优先，其次远端值，都没有时用默认值
    fun shown(acOn: Boolean, remote: Int?, pending: Int?): Int = pending ?: remote ?: DEFAULT

    fun step(current: Int, delta: Int): Int = (current + delta).coerceIn(MIN, MAX)

    /**
     * Only the sign of delta is checked, so a delta of zero is treated like an upward step.
     */
    fun canStep(current: Int, delta: Int): Boolean = if (delta < 0) current > MIN else current < MAX
}
