package com.garvibex.app.ui

/** 控车失败后的修复跳转目标。 */
enum class ControlFix { NONE, OPEN_APP, RELOGIN, OPEN_PIN }
