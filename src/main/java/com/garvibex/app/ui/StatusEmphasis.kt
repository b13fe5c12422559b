package com.garvibex.app.ui

/**
 * Visual emphasis of a status token.
 */
enum class StatusEmphasis { NORMAL, ALERT, MUTED, ACCENT }
