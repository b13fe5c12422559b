package com.garvibex.app

/** 控制结果轮询：间隔沿用 [ControlPollBackoff]；充电枪解锁最多等 20 s 内能轮询的次数。 */
object ControlResultPollingPolicy {
    val chargeGunMaxAttempts: Int = ControlPollBackoff.attemptsWithin(20_000L)

    fun delayBeforeAttempt(attempt: Int): Long = ControlPollBackoff.delayMs(attempt)
}
