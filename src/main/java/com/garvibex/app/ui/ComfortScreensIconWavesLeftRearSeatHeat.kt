/*
 * Draws the filled Waves icon as a 22 dp square in the caller's tint, with its own fixed content
 * description.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The glyph and size match the other Waves icons, so only this string tells them apart for
 * accessibility.
 */
@Composable internal fun ComfortScreensIconWavesLeftRearSeatHeat(tint: Color) = Icon(Icons.Filled.Waves, "左后座椅加热", Modifier.size(22.dp), tint)
