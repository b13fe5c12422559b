/*
 * Draws the filled WbSunny material icon as a 26 dp square in the caller's tint.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The null content description makes it decorative, so any label for the action must come from the
 * surrounding control.
 */
@Composable internal fun ComfortScreensIconWbSunny(tint: Color) = Icon(Icons.Filled.WbSunny, null, Modifier.size(26.dp), tint)
