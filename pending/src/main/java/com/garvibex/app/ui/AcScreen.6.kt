package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null level hides that row entirely, and with both null only the title shows. The callbacks
 * receive the next absolute level, not a step.
 */
@Composable
private fun AcSeatBlock(
    title: String,
    heatLevel: Int?,
    ventLevel: Int?,
    active: Boolean,
    modifier: Modifier = Modifier,
    onHeatChange: (Int) -> Unit,
    onVentChange: (Int) -> Unit,
) {
    val colors = LocalAppColors.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(colors.textPrimary.copy(alpha = 0.045f), RoundedCornerShape(14.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = colors.textSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // Each tap steps the level 0..3 and wraps back to off.
        if (heatLevel != null) {
            // For example, level 3 gives (3 + 1) % 4 = 0. The modulus must stay maxLevel + 1, or
            // the row would skip or overshoot levels.
            AcLevelRow(
                glyph = AcGlyph.SeatHeat,
                label = "加热",
                level = heatLevel,
                maxLevel = 3,
                active = active,
                enabled = true,
            ) { onHeatChange((heatLevel + 1) % 4) }
        }
        if (ventLevel != null) {
            // The gap is added only when a heat row sits above, so a vent-only block has no stray
            // space under the title.
            if (heatLevel != null) Spacer(Modifier.height(6.dp))
            AcLevelRow(
                glyph = AcGlyph.SeatVent,
                label = "通风",
                level = ventLevel,
                maxLevel = 3,
                active = active,
                enabled = true,
            ) { onVentChange((ventLevel + 1) % 4) }
        }
    }
}

/**
 * Only vertical padding is applied, so child rows span the full group width and handle their own
 * side insets.
 */
@Composable
private fun AcRowGroup(
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalAppColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.textPrimary.copy(alpha = 0.045f), RoundedCornerShape(14.dp))
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun AcRowDivider() {
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 40.dp, end = 12.dp)
            .height(1.dp)
            .background(colors.textPrimary.copy(alpha = 0.05f)),
    )
}
