/*
 * Defines the three dock-position codes and checks whether a stored code is one of them.
 */
package com.garvibex.app.ui

/**
 * 主页悬浮球停靠位置：0=右，1=中，2=左。
 */
object OrbPosition {
    const val RIGHT = 0
    const val CENTER = 1
    const val LEFT = 2

    fun isValid(value: Int): Boolean = value == RIGHT || value == CENTER || value == LEFT
}
