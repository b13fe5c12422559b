/*
 * Draws the filled Air icon in the caller's tint without a size modifier, so Icon's default sizing
 * applies.
 */
package com.garvibex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The null content description marks it decorative.
 */
@Composable internal fun ComfortScreensIconAirNoSize(tint: Color) = Icon(Icons.Filled.Air, null, tint = tint)
