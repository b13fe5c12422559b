/*
 * Forwards the caller's tint and a fixed 26 dp size modifier to WindshieldDefrostIcon.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The 26 dp matches the material icons above, so it lines up with them in a row.
 */
@Composable internal fun ComfortScreensWindshieldDefrostIcon(tint: Color) = WindshieldDefrostIcon(tint, Modifier.size(26.dp))
