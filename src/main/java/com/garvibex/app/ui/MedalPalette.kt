package com.garvibex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * The colours used to draw a medal.
 */
data class MedalPalette(
    val plate: Color,
    val plateEdge: Color,
    val plateDeep: Color,
    val ring: Color,
    val teeth: Color,
    val leaf: Color,
    val ink: Color,
)
