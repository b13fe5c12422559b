/*
 * Draws the filled AcUnit material icon as a 26 dp square in the caller's tint.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The null content description makes the icon decorative, so accessibility services skip it and
 * any label must come from the enclosing control.
 */
@Composable internal fun ComfortScreensIconAcUnit(tint: Color) = Icon(Icons.Filled.AcUnit, null, Modifier.size(26.dp), tint)
