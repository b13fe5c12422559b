/*
 * Draws the filled Toys icon as a 22 dp square in the caller's tint, with a fixed, non-null
 * content description.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Toys
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The fixed string is announced by accessibility services, and the 22 dp size is smaller than the
 * 26 dp used by the unlabelled icons.
 */
@Composable internal fun ComfortScreensIconToysSeatVentilation(tint: Color) = Icon(Icons.Filled.Toys, "座椅通风", Modifier.size(22.dp), tint)
