package com.garvibex.app.ui

/**
 * 一个控制提示：[message] 是说明，[short] 是简短文字，[action] 是可选的修复动作（默认 [ControlFix.NONE]）。
 */
data class ControlHint(val message: String, val short: String, val action: ControlFix = ControlFix.NONE)
