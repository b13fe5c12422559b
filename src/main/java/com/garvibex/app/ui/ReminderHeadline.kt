package com.garvibex.app.ui

/**
 * Headline of the reminder card: the value with its unit, a label and a
 * subtitle, plus whether the reminder has expired or is due soon.
 */
data class ReminderHeadline(
    val value: String,
    val unit: String,
    val label: String,
    val subtitle: String,
    val expired: Boolean,
    val soon: Boolean,
)
