/*
 * Pure functions that take a saved frequency setting and the last check time in milliseconds, both
 * supplied by the caller, and return whether this launch should check and a status line. fromKey
 * or fromDays first restores the mode. isDue then gates the network check, and statusText calls
 * remainingMs to phrase the wait. No state is held here.
 */
package com.garvibex.app

// 启动自检的节流策略（纯逻辑）：决定这次启动要不要真的去联网查更新。
object UpdateCheckPolicy {
    const val PREF_KEY = "auto_check"
    // 旧的（只用天数表示）偏好键，读到时用它迁移到新档位。
    const val LEGACY_PREF_KEY = "auto_check_days"
    /**
     * This is 86,400,000 ms. An Int intervalDays times this Long gives a Long, so a 30-day span
     * does not overflow.
     */
    const val DAY_MS = 24L * 60 * 60 * 1000
    // 默认每周一次：对没设过的用户兜底。
    val DEFAULT = UpdateCheckMode.WEEK

    // 把存下的字符串还原成档位；没存过或对不上就用默认。
    fun fromKey(key: String?): UpdateCheckMode =
        UpdateCheckMode.entries.firstOrNull { it.key == key } ?: DEFAULT

    // 迁移：把旧存的「天数整数」映射到对应档位，对不上的用默认。0 即关闭。
    fun fromDays(days: Int): UpdateCheckMode = when (days) {
        0 -> UpdateCheckMode.OFF
        7 -> UpdateCheckMode.WEEK
        14 -> UpdateCheckMode.BIWEEK
        30 -> UpdateCheckMode.MONTH
        else -> DEFAULT
    }

    // 这次启动该不该真的去查更新：
    //  - EVERY_LAUNCH：每次都查；
    //  - OFF：从不自动查；
    //  - 周期模式（按档位的天数）：从没查过（lastCheckAt<=0）就查；时钟回拨（now<=上次）也查，
    //    别卡死；否则过了整天数才查。
    fun isDue(mode: UpdateCheckMode, lastCheckAt: Long, now: Long): Boolean = when {
        mode == UpdateCheckMode.OFF -> false
        mode == UpdateCheckMode.EVERY_LAUNCH -> true
        lastCheckAt <= 0L -> true
        now <= lastCheckAt -> true
        else -> now - lastCheckAt >= mode.intervalDays * DAY_MS
    }

    // 还要等多久才到下次自动检查的毫秒数。
    // 关闭/每次启动本就不按节奏等，返回 0。从没查过或时钟回拨则不必等，返回 0。
    fun remainingMs(mode: UpdateCheckMode, lastCheckAt: Long, now: Long): Long = when {
        mode == UpdateCheckMode.OFF || mode == UpdateCheckMode.EVERY_LAUNCH -> 0L
        lastCheckAt <= 0L -> 0L
        // When now equals lastCheckAt the code falls through to the full interval. For example,
        // WEEK with 2 days elapsed leaves 5 × DAY_MS = 432,000,000 ms.
        now - lastCheckAt < 0L -> 0L
        else -> (mode.intervalDays * DAY_MS - (now - lastCheckAt)).coerceAtLeast(0L)
    }

    // 把「当前档位 + 还剩多久」格式化成一行状态文案。
    // 周期档位未到点给「下次约 N 天后」；到点后提示「下次启动就会检测」。
    fun statusText(mode: UpdateCheckMode, lastCheckAt: Long, now: Long): String = when (mode) {
        UpdateCheckMode.OFF -> "当前：已关闭，仅手动检查更新"
        UpdateCheckMode.EVERY_LAUNCH -> "当前：每次启动都会检查"
        else -> {
            val remainMs = remainingMs(mode, lastCheckAt, now)
            // For example, 1.5 days remaining rounds up to 2, so the text reads 下次约 2 天后.
            if (remainMs <= 0L) {
                "当前：${mode.label}，下次启动就会检测"
            } else {
                // 向上取整到天：差一点到 1 天就显示 1 天后，免得抖成 0。
                val days = (remainMs + DAY_MS - 1) / DAY_MS
                "当前：${mode.label}，下次约 $days 天后"
            }
        }
    }
}
