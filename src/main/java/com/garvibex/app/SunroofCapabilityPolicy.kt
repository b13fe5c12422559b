/*
 * Checks a raw sunroof reading against 0..10 before deriving availability, open state and percent.
 */
package com.garvibex.app

/** 天窗状态属于可选硬件能力；响应缺字段或值不在契约范围内时返回未知，而非默认关闭。 */
object SunroofCapabilityPolicy {
    fun isValidSignal(raw: Int?) = raw != null && raw in 0..10
    /**
     * For example, 3 gives 30, while 11 gives null.
     */
    fun parseOpeningPercent(raw: Int?) = raw?.takeIf(::isValidSignal)?.times(10)
    fun isOpen(raw: Int?) = raw?.takeIf(::isValidSignal)?.let { it > 0 } ?: false
    fun isAvailable(raw: Int?) = isValidSignal(raw)
}
