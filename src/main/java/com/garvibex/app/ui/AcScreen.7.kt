package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One climate control row: a glyph + label + [total] level dots, a dot lit
 * when its index ≤ [filled], the rest a dim empty-track. The glyph and label
 * take the accent while any dot is lit. Dimmed when not [enabled];
 * [selected] gives a tighter layout on a soft panel background.
 */
@Composable
private fun AcLevelRow(
    glyph: AcGlyph,
    label: String,
    filled: Int,          // number of lit dots (0 = all off)
    total: Int,           // total dot count
    enabled: Boolean,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val p = LocalAppColors.current
    val on = filled > 0
    // The enabled check comes first, so a disabled row shows the faded secondary colour even when
    // dots are lit.
    val tint = when {
        !enabled -> p.textSecondary.copy(alpha = 0.42f)
        on       -> p.accent
        else     -> p.textPrimary
    }
    // Clip comes before clickable so the ripple keeps the rounded shape. Padding comes after it,
    // so the padded area also takes taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) p.panelBg.copy(alpha = 0.55f) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick) // 可选中
            .padding(horizontal = if (selected) 8.dp else 12.dp, vertical = if (selected) 7.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        AcIcon(glyph, tint, size = if (selected) 16.dp else 18.dp, strokeWidth = 1.5.dp) // 紧凑=小图标
        Spacer(Modifier.width(if (selected) 7.dp else 9.dp))
        // The weight gives the label all leftover width, which pushes the dots to the far end.
        Text(label, color = tint, fontSize = if (selected) 11.5.sp else 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(if (selected) 8.dp else 10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(if (selected) 5.dp else 6.dp), verticalAlignment = Alignment.CenterVertically) { // 紧凑=点更小
            // Dot i is lit when i + 1 ≤ filled, so the first `filled` dots light. For example,
            // total 4 and filled 2 lights dots 0 and 1. A filled above total lights every dot, and
            // zero or negative lights none.
            repeat(total) { i ->
                val lit = (i + 1) <= filled
                Box(
                    modifier = Modifier
                        .size(if (selected) 6.dp else 7.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // Lit dots share the row tint, so they fade with the row when
                                // disabled.
                                lit -> tint
                                else -> p.textPrimary.copy(alpha = if (enabled) 0.14f else 0.07f)
                            },
                        ),
                )
            }
        }
    }
}
