/*
 * Draws the filled Kitchen icon in the caller's tint, unsized and decorative.
 */
package com.garvibex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * No modifier is passed, so Icon's default sizing applies, and the null description hides it from
 * accessibility.
 */
@Composable internal fun ComfortScreensIconKitchen(tint: Color) = Icon(Icons.Filled.Kitchen, null, tint = tint)
