/*
 * Describes one tile of a climate-control grid: its label, active state, a composable icon drawn
 * with a given color, and a click action.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

data class ClimateGridItem(
    val label: String,
    val active: Boolean,
    val icon: @Composable (Color) -> Unit,
    val onClick: () -> Unit,
)
