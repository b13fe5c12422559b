/*
 * Draws the filled Waves icon as a 22 dp square in the caller's tint, labelled with a fixed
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
 * This description is the only difference from the two rear-seat Waves icons, which share the same
 * vector and size.
 */
@Composable internal fun ComfortScreensIconWavesSeatHeat(tint: Color) = Icon(Icons.Filled.Waves, "座椅加热", Modifier.size(22.dp), tint)
