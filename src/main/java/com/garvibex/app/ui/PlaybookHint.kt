package com.garvibex.app.ui

import android.content.Context

/**
 * One-time onboarding hint. Its seen state is stored in a dedicated SharedPreferences file.
 */
object PlaybookHint {
  private const val PREFS = "onboarding_hints"
  /**
   * Renaming this key makes the hint show again for everyone, because the old flag is no longer
   * read.
   */
  private const val KEY_DONE = "playbook_hint_done_v1"

  fun isDone(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)

  fun markDone(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DONE, true).apply()
  }
}
