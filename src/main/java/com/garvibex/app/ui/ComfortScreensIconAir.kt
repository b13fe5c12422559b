/*
 * Draws the filled Air material icon as a 26 dp square in the caller's tint.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The null content description leaves the icon unannounced; use ComfortScreensIconAirNoSize where
 * the caller's layout should decide the size.
 */
@Composable internal fun ComfortScreensIconAir(tint: Color) = Icon(Icons.Filled.Air, null, Modifier.size(26.dp), tint)
