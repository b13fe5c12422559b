/*
 * Keeps one expected charge-end time in shared preferences: reschedule stores it, and every input
 * it rejects removes it through cancel.
 */
package com.garvibex.app.journal

import android.content.Context

/**
 * 后台充电监测：充电中（state ∈ {1, 5}）且给出剩余分钟时，记下本次充电的预计结束时刻；
 * 不在充电、换车或登出时清掉。
 */
object ChargeWatch {
    private const val PREFS = "garvibex_journal"
    private const val KEY_END = "charge_watch_end"

    fun reschedule(context: Context, chargeState: Int?, remainMinutes: Int?) {
        // Only state 1 or 5 with more than 0 minutes passes; for example 30 minutes stores now
        // plus 1,800,000 ms.
        val minutes = remainMinutes?.takeIf { chargeState == 1 || chargeState == 5 }?.takeIf { it > 0 }
            ?: return cancel(context)
        prefs(context).edit().putLong(KEY_END, System.currentTimeMillis() + minutes * 60_000L).apply()
    }

    fun cancel(context: Context) {
        prefs(context).edit().remove(KEY_END).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
