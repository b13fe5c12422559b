package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.Commands
import com.garvibex.app.VehicleCapabilities

// =============================================================================
// Content cards — 一律先读 [VehicleCapabilities] 再决定出不出。
// =============================================================================

@Composable
private fun AcFeatureRows(
    capabilities: VehicleCapabilities,
    busy: Boolean,
    steeringLevel: MutableState<Int>,
    onAction: (String, () -> Unit) -> Unit,
    mirrorOn: MutableState<Int>,
) {
    // Each tap moves the level 0→1→2→0 and writes it to state before the command is sent. The
    // lambda handed to onAction restores the level read before the tap, so calling it undoes the
    // optimistic change. From level 2 the command sent is steeringWheelHeating_0.
    if (capabilities.steeringWheelHeating) {
        AcLevelRow(
            glyph = AcGlyph.Steering, label = "方向盘加热",
            level = steeringLevel.value, maxLevel = 2,
            enabled = !busy,
            onClick = {
                val next = (steeringLevel.value + 1) % 3
                val previous = steeringLevel.value
                steeringLevel.value = next
                onAction("steeringWheelHeating_$next") { steeringLevel.value = previous }
            },
        )
    }
    // The divider is drawn only when both rows are shown, so a single row never gets a stray
    // separator.
    if (capabilities.steeringWheelHeating && capabilities.mirrorHeating) AcRowDivider()
    // Any level above 0 counts as on, so a tap always sends either the on or the off command. The
    // restore lambda puts back the exact previous value, not a normalised 0 or 1.
    if (capabilities.mirrorHeating) {
        AcLevelRow(
            glyph = AcGlyph.Mirror, label = "后视镜加热",
            level = mirrorOn.value, maxLevel = 1,
            enabled = !busy,
            onClick = {
                val next = if (mirrorOn.value > 0) 0 else 1
                val previous = mirrorOn.value
                mirrorOn.value = next
                onAction(
                    if (next > 0) "rearviewMirrorHeating_on"
                    else "rearviewMirrorHeating_off",
                ) { mirrorOn.value = previous }
            },
        )
    }
}

/**
 * 命令中文名——从命令目录取，取不到时回落为「空调操作」。
 * `acTemp` 单列。
 */
fun acCommandLabel(commandName: String): String =
    if (commandName == "acTemp") "调整设定温度"
    else runCatching { Commands.build(commandName).label }.getOrDefault("空调操作")

/**
 * busy 状态条：spinner + 强调色文字，底部为浅强调色圆角背景。
 */
@Composable
private fun AcBusyStrip(command: String) {
    val c = LocalAppColors.current
    // spinner 与文字靠左排列。
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.accent.copy(alpha = 0.12f))
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = c.accent,
            strokeWidth = 1.8.dp,
        )
        Spacer(Modifier.width(9.dp))
        Text(
            text = "正在下发：${command}，等待车端确认…",
            color = c.accent,
            fontSize = 12.5.sp,
            // 单行显示，过长时末端省略。
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

// =============================================================================
// Top bar
// =============================================================================

@Composable
private fun AcTopBar(onBack: () -> Unit) {
    val c = LocalAppColors.current
    // The back button and the title are aligned separately inside the full-width box. The title
    // therefore stays centred on the whole bar, not in the space to the right of the button.
    Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.TopStart) {
        Box(
            // 返回键靠左并垂直居中。
            Modifier.align(Alignment.CenterStart)
                .size(34.dp).clip(CircleShape).background(c.panelBg).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) { AcIcon(AcGlyph.ChevronLeft, c.textPrimary, size = 17.dp, stroke = 1.9.dp) }
        Text(
            text = "空调",
            modifier = Modifier.align(Alignment.Center),
            color = c.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
