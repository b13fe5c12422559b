/*
 * Forwards the caller's tint and a fixed 24 dp size modifier to SteeringWheelIcon.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The size is fixed here, so callers cannot resize it through this wrapper.
 */
@Composable internal fun ComfortScreensSteeringWheelIcon(tint: Color) = SteeringWheelIcon(tint, Modifier.size(24.dp))
