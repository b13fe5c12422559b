/*
 * Maps each feedback kind to an auto-dismiss delay. IN_PROGRESS gets null (no auto-dismiss),
 * SUBMITTED and SUCCESS get 2.5 s, and WARNING and ERROR get 3.5 s.
 */
package com.garvibex.app

object ControlFeedbackDisplayPolicy {
  const val SUBMITTED_DURATION_MS = 2_500L
  const val SUCCESS_DURATION_MS = 2_500L
  const val WARNING_DURATION_MS = 3_500L
  const val ERROR_DURATION_MS = 3_500L

  /**
   * The when covers every enum value, so adding a kind forces a new branch here.
   */
  fun autoDismissDelayMs(kind: ControlFeedbackKind): Long? {
    return when (kind) {
      ControlFeedbackKind.IN_PROGRESS -> null
      ControlFeedbackKind.SUBMITTED -> SUBMITTED_DURATION_MS
      ControlFeedbackKind.SUCCESS -> SUCCESS_DURATION_MS
      ControlFeedbackKind.WARNING -> WARNING_DURATION_MS
      ControlFeedbackKind.ERROR -> ERROR_DURATION_MS
    }
  }
}
