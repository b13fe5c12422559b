package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the AC section: the temperature setting, the power control and
// the list of running features.
@Composable
private fun ColumnScope.AcSectionContent(
    colors: AppColors,
    functions: List<String>,
    controlsDisabled: Boolean,
    draftTemp: Int,
    onStepTemp: (delta: Int) -> Unit,
    heartbeatOn: Boolean,
    phase: State<Boolean>,
    onPowerToggle: (turnOn: Boolean) -> Unit,
    heartbeatHint: String,
    indoorTemp: String,
    onRefresh: () -> Unit,
) {
    // ---- Temperature stepper ----
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Each step button is enabled only when controls are enabled and AcTempDraft.canStep
        // allows that direction from the current draft value.
        TempStepButton(
            upward = false,
            enabled = !controlsDisabled && AcTempDraft.canStep(draftTemp, -1),
            onClick = { onStepTemp(-1) },
            size = 44.dp,
            iconSize = 15.dp,
            localizedDescription = "降低设定温度",
        )
        // Weight makes the display fill the space between the two buttons, keeping them at the row
        // edges.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Large display with the unit next to it.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "$draftTemp",
                    color = colors.textPrimary,
                    fontSize = 60.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = (-2).sp,
                    maxLines = 1,
                )
                // The row aligns to the bottom, and the bottom padding then lifts the unit so it
                // sits higher beside the large number.
                Text(
                    "℃",
                    modifier = Modifier.padding(start = 1.dp, bottom = 24.dp),
                    color = colors.textPrimary.copy(alpha = 0.72f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Light,
                )
            }
            Text("设定温度", fontSize = 11.5.sp, color = colors.textSecondary)
        }
        TempStepButton(
            upward = true,
            enabled = !controlsDisabled && AcTempDraft.canStep(draftTemp, +1),
            onClick = { onStepTemp(+1) },
            size = 44.dp,
            iconSize = 15.dp,
            localizedDescription = "升高设定温度",
        )
    }
    Spacer(Modifier.height(16.dp))
    // Hairline divider.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.textPrimary.copy(alpha = 0.06f))
    )
    Spacer(Modifier.height(14.dp))

    // ---- Power + status + toggle ----
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The press requests the opposite of heartbeatOn. The button does not hold its own on/off
        // state.
        AcPowerButton(
            isOn = heartbeatOn,
            disabled = controlsDisabled,
            phase = phase,
            size = 46.dp,
            iconSize = 26.dp,
            onPress = { onPowerToggle(!heartbeatOn) },
        )
        Spacer(Modifier.width(12.dp))
        // Weight lets the status text take the leftover width while the pill keeps its natural
        // size.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                if (heartbeatOn) "空调运行中" else "空调已关闭",
                color = colors.textPrimary,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(3.dp))
            // When off, the unit is appended here, so indoorTemp is expected without one. A single
            // line with ellipsis keeps a long hint from pushing the pill aside.
            Text(
                if (heartbeatOn) heartbeatHint else "车内 $indoorTemp℃",
                color = colors.textSecondary,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The text pill sends the same toggle request as the power button. Clip comes before
        // background and clickable so the fill and ripple follow the rounded shape. Padding comes
        // after clickable so the whole padded area takes taps.
        Box(
            Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(
                    if (heartbeatOn) colors.textPrimary.copy(alpha = 0.06f)
                    else colors.accent.copy(alpha = 0.14f)
                )
                .clickable { onPowerToggle(!heartbeatOn) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label names the action a press performs, so it is the opposite of the current
            // state. Disabled is checked first so the dimmed colour wins over the on/off colours.
            Text(
                statusText(heartbeatOn),
                color = when {
                    controlsDisabled -> colors.textSecondary.copy(alpha = 0.5f)
                    heartbeatOn -> colors.textSecondary
                    else -> colors.accent
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }

    Spacer(Modifier.height(14.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.textPrimary.copy(alpha = 0.06f))
    )
    Spacer(Modifier.height(11.dp))

    // ---- Running functions + refresh ----
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "运行状态",
            modifier = Modifier.weight(1f),
            fontSize = 11.5.sp,
            color = colors.textSecondary,
        )
        Row(
            Modifier
                .clip(RoundedCornerShape(9.dp))
                .clickable(onClick = onRefresh)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AcIcon(AcGlyph.Circulation, colors.accent, size = 12.dp, strokeWidth = 1.4.dp)
            Spacer(Modifier.width(4.dp))
            Text("刷新", fontSize = 11.5.sp, color = colors.accent, fontWeight = FontWeight.Medium)
        }
    }
    Spacer(Modifier.height(8.dp))

    // With an empty list, a placeholder line is shown instead of leaving the section blank.
    if (functions.isEmpty()) {
        Text(
            "当前没有开启的空调或舒适功能",
            fontSize = 12.sp,
            color = colors.textSecondary.copy(alpha = 0.85f),
        )
    } else {
        // The spacer goes only between rows, never above the first.
        functions.forEachIndexed { idx, d ->
            if (idx > 0) Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(colors.accent)
                )
                Spacer(Modifier.width(7.dp))
                Text(d, fontSize = 12.5.sp, color = colors.textPrimary)
            }
        }
    }
}

// ---- Power / status / toggle -----------------------------------------------

private fun statusText(heartbeatOn: Boolean): String =
    if (heartbeatOn) "关闭" else "开启"
