/*
 * Pairs display text with an emphasis level, NORMAL by default.
 */
package com.garvibex.app.ui

data class StatusToken(val text: String, val emphasis: StatusEmphasis = StatusEmphasis.NORMAL)
