package com.garvibex.app.ui

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Wide tile with a leading icon, a single-line label and a trailing chevron. */
@Composable
private fun AcWideTile(
    glyph: AcGlyph,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    // One tint serves both the icon and the label, so disabling the tile dims both together.
    val iconTint = if (enabled) c.textPrimary else c.textSecondary.copy(alpha = 0.42f)
    // Clipping before clickable keeps the press ripple inside the rounded shape. Padding comes
    // after clickable, so the padded edge is still part of the touch target.
    Row(
        modifier
            .height(58.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(c.textPrimary.copy(alpha = 0.045f), RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AcIcon(glyph, iconTint, Modifier, 19.dp, 1.5.dp)
        Spacer(Modifier.width(9.dp))
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = iconTint,
            fontSize = 12.5.sp,
            maxLines = 1,
        )
        // The chevron keeps the same tint whether or not the tile is enabled.
        AcIcon(AcGlyph.ChevronRight, c.textSecondary.copy(alpha = 0.6f), Modifier, 14.dp, 1.7.dp)
    }
}

/** Centered chip for a discrete choice. */
@Composable
private fun AcChoiceTile(
    glyph: AcGlyph,
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    // The disabled check comes first, so a selected but disabled chip never shows the accent tint.
    val iconTint = when {
        !enabled -> c.textSecondary.copy(alpha = 0.42f)
        selected -> c.accent
        else -> c.textSecondary
    }
    // The background ignores enabled, so a selected disabled chip keeps its accent fill.
    val bg = if (selected) c.accent.copy(alpha = 0.14f) else c.textPrimary.copy(alpha = 0.045f)
    Row(
        modifier
            .height(46.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(bg, RoundedCornerShape(13.dp))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AcIcon(glyph, iconTint, Modifier, 18.dp, 1.5.dp)
        Spacer(Modifier.width(7.dp))
        Text(
            label,
            color = iconTint,
            fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
        )
    }
}
