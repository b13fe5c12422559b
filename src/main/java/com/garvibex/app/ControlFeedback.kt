/*
 * Pairs a feedback message with the kind that decides its auto-dismiss delay.
 */
package com.garvibex.app

data class ControlFeedback(val message: String, val kind: ControlFeedbackKind)
