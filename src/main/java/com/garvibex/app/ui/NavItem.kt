package com.garvibex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation destination with either a vector icon or a drawable resource id. */
data class NavItem(val label: String, val icon: ImageVector? = null, val iconRes: Int? = null)
