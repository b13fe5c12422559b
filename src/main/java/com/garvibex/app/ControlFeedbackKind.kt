/*
 * Feedback states, from an in-progress action through submission to a success, warning or error
 * outcome.
 */
package com.garvibex.app

enum class ControlFeedbackKind {
  IN_PROGRESS,
  SUBMITTED,
  SUCCESS,
  WARNING,
  ERROR,
}
