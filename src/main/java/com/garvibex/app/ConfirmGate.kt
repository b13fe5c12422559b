/*
 * Keeps a per-scope double-confirm state in a private SharedPreferences file. step records each
 * input and lets DoubleConfirmRules.isConfirm decide whether it completes a pair, pending reads
 * back a recent command, and clear drops it. Each scope has its own command and time keys.
 */
package com.garvibex.app

import android.content.Context
import android.content.SharedPreferences

/**
 * 双击确认状态：两次输入的配对状态保存在 SharedPreferences 中。
 *
 * 守门逻辑委托给纯函数 [DoubleConfirmRules.isConfirm]，本类只负责落盘。
 * [clear] 用于放弃某栏目的待确认状态。
 */
object ConfirmGate {
  private const val PREFS = "control_confirm_state"

  /**
   * 按栏目 [scope] 登记一次输入；返回 true 表示正好是第二次确认、应执行动作。
   * scope 之间互不干扰（例如不同开关各自独立确认）。
   */
  fun step(context: Context, scope: String, command: String, now: Long = System.currentTimeMillis()): Boolean {
    val prefs = prefs(context)
    val last = prefs.getString(keyAt(scope), null)
    val lastAt = prefs.getLong(timeKey(scope), 0L)
    // A confirmed step removes the pair (a null string removes the key, and the time resets to 0),
    // so the next tap starts fresh. Otherwise this command and time become the pending entry.
    val confirmed = DoubleConfirmRules.isConfirm(last, lastAt, command, now)
    prefs.edit()
      .putString(keyAt(scope), if (confirmed) null else command)
      .putLong(timeKey(scope), if (confirmed) 0L else now)
      .apply()
    return confirmed
  }

  /** 该栏目当前仍在等待确认的命令（3 秒内登记的），没有则为 null。 */
  fun pending(context: Context, scope: String, now: Long = System.currentTimeMillis()): String? {
    val prefs = prefs(context)
    val command = prefs.getString(keyAt(scope), null) ?: return null
    val elapsed = now - prefs.getLong(timeKey(scope), 0L)
    // The window is inclusive: a command stored at 1000 is still returned at now = 4000 (elapsed
    // 3000). A negative elapsed, from a clock set back, returns null.
    return if (elapsed in 0..3000L) command else null
  }

  /** 清掉该栏目的待确认状态。 */
  fun clear(context: Context, scope: String) {
    prefs(context).edit().remove(keyAt(scope)).remove(timeKey(scope)).apply()
  }

  private fun keyAt(scope: String) = "${scope}_command"

  private fun timeKey(scope: String) = "${scope}_at"

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
