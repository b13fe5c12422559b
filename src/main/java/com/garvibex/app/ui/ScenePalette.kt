package com.garvibex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Per-theme scene palette: the three scene colors [a], [b], [c] and the
 * [ink] color.
 */
data class ScenePalette(
    val a: Color,
    val b: Color,
    val c: Color,
    val ink: Color,
)
