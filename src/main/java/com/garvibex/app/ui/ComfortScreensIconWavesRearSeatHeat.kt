/*
 * Draws the filled Waves icon as a 22 dp square in the caller's tint, with a distinct fixed
 * content description.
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
 * The name does not say which side this is, so check this string rather than the name when wiring
 * up a seat control.
 */
@Composable internal fun ComfortScreensIconWavesRearSeatHeat(tint: Color) = Icon(Icons.Filled.Waves, "右后座椅加热", Modifier.size(22.dp), tint)
