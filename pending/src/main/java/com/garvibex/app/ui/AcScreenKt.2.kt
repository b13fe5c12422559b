package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A grouped "panel" section with an optional small label. */
@Composable
private fun AcSection(title: String? = null, padding: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalAppColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.panelBg, RoundedCornerShape(18.dp))
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With no title, the label and its 12dp gap are both skipped, so content starts right at
        // the panel padding.
        if (title != null) {
            Text(title, color = c.textSecondary, fontSize = 12.sp, letterSpacing = 0.3.sp)
            Spacer(Modifier.height(12.dp))
        }
        content()
    }
}

/** A scene tile: icon + label, accent-tinted background when selected, faint background otherwise. */
@Composable
private fun AcSceneTile(
    glyph: AcGlyph, label: String, enabled: Boolean, modifier: Modifier = Modifier,
    selected: Boolean = false, onClick: () -> Unit
) {
    val c = LocalAppColors.current
    // Disabled is checked first, so a tile that is both selected and disabled still shows the
    // faded colour. The icon and the label share this tint.
    val tint = when {
        !enabled -> c.textSecondary.copy(alpha = 0.42f)
        selected -> c.accent
        else -> c.textPrimary
    }
    val shape = RoundedCornerShape(16.dp)
    // Clipping before clickable keeps the press ripple inside the rounded corners. Padding comes
    // after clickable, so the padded area also takes taps.
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (selected) c.accent.copy(alpha = 0.14f) else c.textPrimary.copy(alpha = 0.045f), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 13.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Small disc behind the glyph
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(if (selected) c.accent.copy(alpha = 0.16f) else c.panelBg),
            contentAlignment = Alignment.Center
        ) {
            AcIcon(glyph, tint = tint, size = 19.dp, stroke = 1.5.dp)
        }
        Spacer(Modifier.height(8.dp))
        // A single line keeps tiles the same height side by side. Longer labels are cut off
        // instead of wrapping.
        Text(label, color = tint, fontSize = 11.5.sp, maxLines = 1)
    }
}
