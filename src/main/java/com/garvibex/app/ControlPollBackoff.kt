package com.garvibex.app

/**
 * 控制结果轮询退避：前密后疏。
 */
object ControlPollBackoff {
  /** 控制提交后首次轮询延迟。 */
  const val FIRST_MS = 1_000L
  const val TAIL_MS = 5_000L

  /**
   * 第 [attemptIndex] 次尝试（从 0 起）前应 delay 的毫秒。次序：1s 2s 3s 5s 5s …
   */
  fun delayMs(attemptIndex: Int): Long {
    require(attemptIndex >= 0) { "attemptIndex must be non-negative" }
    return when (attemptIndex) {
      0 -> FIRST_MS
      1 -> 2_000L
      2 -> 3_000L
      else -> TAIL_MS
    }
  }

  /**
   * 在 [windowMs] 内按退避持续轮询，返回累计延迟不超过窗口的尝试次数。
   */
  fun attemptsWithin(windowMs: Long): Int {
    var consumed = 0L
    var index = 0
    while (true) {
      val next = consumed + delayMs(index)
      // Example: windowMs 10_000 sums 1s+2s+3s=6s, and the next step reaches 11s, so 3. Any window
      // under 1_000 gives 0.
      if (next > windowMs) return index
      consumed = next
      index++
    }
  }
}
