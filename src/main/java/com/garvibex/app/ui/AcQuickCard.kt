/*
 * Draws a compact air-conditioning tile. On the left it shows the cabin temperature, then a
 * chevron. On the right are minus and plus step buttons around the target temperature, and a round
 * power button whose fan glyph spins while the AC is shown as on. Every size is multiplied by one
 * scale factor taken from the available width, so the layout keeps its proportions across screens.
 * The tile keeps no temperature or power state of its own: it reads status, targetTemp and
 * pendingOn from the caller and reports taps through onStep, onToggle and onClick.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.AcSwitchIntent
import com.garvibex.app.R

// 空调磁贴控件尺寸。
private val BAR_PAD_H = 14.dp
private val BAR_MIN_HEIGHT = 74.dp
private val POWER_SIZE = 36.dp
private val POWER_ICON = 23.dp
private val POWER_GAP = 10.dp
private val STEP_TOUCH = 28.dp
private val STEP_ARM = 12.dp
private val STEP_STROKE = 2.dp
private val TEMP_SIDE_GAP = 6.dp
private const val TEMP_FONT_SP = 32f
private const val TEMP_DEGREE_SP = 18f
private val TEMP_DEGREE_TOP = 2.dp
private const val INDOOR_LABEL_SP = 10.5f
private const val INDOOR_VALUE_SP = 15f
/**
 * BASE_INNER_WIDTH is the inner width in dp at which scale is exactly 1. MIN_SCALE and MAX_SCALE
 * bound how far the tile may shrink or grow from it.
 */
private const val BASE_INNER_WIDTH = 321f
private const val MIN_SCALE = 0.94f
private const val MAX_SCALE = 1.10f
private val INDOOR_BLOCK_MAX = 78.dp
private val TEMP_SLOT_WIDTH = 44.dp
/**
 * Fan tint while the AC is off. The dimmed variant only lowers its alpha.
 */
private val FAN_GRAY = Color(0xFF9A9C9B)

@Composable
fun AcQuickCard(
    status: CarStatus?,
    disabled: Boolean,
    pendingOn: Boolean? = null,
    onToggle: (on: Boolean, temp: Int) -> Unit,
    targetTemp: Int,
    onStep: (delta: Int) -> Unit,
    onClick: () -> Unit = {},
    stopSignal: androidx.compose.runtime.State<Boolean>? = null,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    // isOn drives the spin animation and the power button colors, and it is the value onToggle
    // inverts.
    val isOn = AcSwitchIntent.shown(status?.acOn, pendingOn)
    // indoor is either the trimmed reading or "--". The value text below checks for "--" to decide
    // whether to append ℃.
    val indoor = normalizeTemp(status?.interiorTemp)

    // 转子只受空调开关驱动，设定温度部分不参与旋转动画。
    val runningProgress = rememberLoopProgress(1500, isOn, 0L, stopSignal)
    // stillProgress stays at 0, so when the AC is off the blade is drawn unrotated instead of
    // following runningProgress. It is the same State type, so AcPowerButton can read
    // progress.value in either case.
    val stillProgress = remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    val fanProgress = if (isOn) runningProgress else stillProgress

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = BAR_MIN_HEIGHT)
            .clip(RoundedCornerShape(8.dp))
            .background(colors.panelBg, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = BAR_PAD_H),
        contentAlignment = Alignment.CenterStart,
    ) {
        // maxWidth is measured inside the horizontal padding. For example, 360dp gives 360/321 ≈
        // 1.12, which is clamped to 1.10. A width of 290dp gives about 0.90, which is raised to
        // 0.94, and 321dp gives exactly 1.
        val scale = (maxWidth.value / BASE_INNER_WIDTH).coerceIn(MIN_SCALE, MAX_SCALE)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Caps the indoor block at 78dp times scale, so a long label or value ellipsizes
            // instead of pushing the step buttons and power button out of the row.
            Column(
                modifier = Modifier.widthIn(max = INDOOR_BLOCK_MAX * scale),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "目前车内温度",
                    color = colors.textSecondary,
                    fontSize = (INDOOR_LABEL_SP * scale).sp,
                    lineHeight = (13f * scale).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = if (indoor == "--") "--" else "$indoor℃",
                    color = colors.textPrimary,
                    fontSize = (INDOOR_VALUE_SP * scale).sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = (TEMP_DEGREE_SP * scale).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The chevron has no click handler of its own. Taps on it fall through to the tile's
            // onClick, like any tap outside the inner buttons.
            AcIcon(
                AcGlyph.ChevronRight,
                colors.textSecondary.copy(alpha = .7f),
                Modifier.padding(start = 4.dp),
                17.dp,
                1.9f.dp,
            )
            // Takes all leftover width, so the step buttons, target temperature and power button
            // sit against the right edge.
            Spacer(Modifier.weight(1f))
            // Enabled only when the tile is not disabled and AcTempDraft.canStep allows -1, so the
            // button greys out at whatever limit canStep applies. The tile just forwards the delta
            // and never changes targetTemp itself.
            TempStepButton(
                plus = false,
                enabled = !disabled && AcTempDraft.canStep(targetTemp, -1),
                onClick = { onStep(-1) },
                touchSize = STEP_TOUCH * scale,
                armSize = STEP_ARM * scale,
                label = "降低设定温度",
            )
            Spacer(Modifier.width(TEMP_SIDE_GAP))
            // The minimum width keeps this slot from narrowing for shorter numbers, so the step
            // buttons do not shift when the digit count changes.
            Row(
                modifier = Modifier.widthIn(min = TEMP_SLOT_WIDTH * scale),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "$targetTemp",
                    color = colors.textPrimary,
                    fontSize = (TEMP_FONT_SP * scale).sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = (-0.6).sp,
                    maxLines = 1,
                )
                // The degree sign uses a smaller font and is top-aligned with a small scaled top
                // padding, so it sits high like a superscript.
                Text(
                    "°",
                    color = colors.textPrimary,
                    fontSize = (TEMP_DEGREE_SP * scale).sp,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier.padding(top = TEMP_DEGREE_TOP * scale),
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(TEMP_SIDE_GAP))
            TempStepButton(
                plus = true,
                enabled = !disabled && AcTempDraft.canStep(targetTemp, 1),
                onClick = { onStep(1) },
                touchSize = STEP_TOUCH * scale,
                armSize = STEP_ARM * scale,
                label = "升高设定温度",
            )
            Spacer(Modifier.width(POWER_GAP * scale))
            // The power button's own clickable stays active, so the disabled case is filtered
            // here: taps do nothing. Otherwise it sends the inverted state together with the
            // current targetTemp.
            AcPowerButton(
                isOn = isOn,
                dimmed = disabled,
                progress = fanProgress,
                size = POWER_SIZE * scale,
                iconSize = POWER_ICON * scale,
                onClick = { if (!disabled) onToggle(!isOn, targetTemp) },
            )
        }
    }
}

@Composable
fun AcPowerButton(
    isOn: Boolean,
    dimmed: Boolean,
    progress: androidx.compose.runtime.State<Float>,
    size: Dp,
    iconSize: Dp,
    onClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(
                if (isOn) {
                    colors.accent.copy(alpha = .16f)
                } else {
                    fanCircleBg(colors.isDark)
                },
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The branches are checked in order. On and dimmed gives accent at 0.55 alpha, on alone
        // gives full accent, off and dimmed gives gray at 0.45, and off gives plain gray.
        val fanTint = when {
            isOn && dimmed -> colors.accent.copy(alpha = .55f)
            isOn -> colors.accent
            dimmed -> FAN_GRAY.copy(alpha = .45f)
            else -> FAN_GRAY
        }
        Icon(
            painter = painterResource(R.drawable.ic_fan_blade),
            contentDescription = if (isOn) "关闭空调" else "开启空调",
            modifier = Modifier
                .size(iconSize)
                .graphicsLayer { rotationZ = progress.value * 360f },
            tint = fanTint,
        )
    }
}

/**
 * Chooses the off-state circle color by theme. The on state uses a faint accent fill instead.
 */
private fun fanCircleBg(isDark: Boolean): Color = if (isDark) {
    Color(0x1FFFFFFF)
} else {
    Color(0xFFF1F3F2)
}

@Composable
fun TempStepButton(
    plus: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    touchSize: Dp,
    armSize: Dp,
    label: String,
) {
    val colors = LocalAppColors.current
    // Disabled buttons lower the alpha of both the strokes and the background circle.
    val lineColor = if (enabled) colors.textPrimary.copy(alpha = .46f) else colors.textPrimary.copy(alpha = .16f)
    Box(
        modifier = Modifier
            .size(touchSize)
            .clip(CircleShape)
            .background(colors.textPrimary.copy(alpha = if (enabled) .055f else .022f), CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(armSize)) {
            // arm is half the canvas's smaller side, so each stroke spans the full armSize. For
            // example, armSize 12dp gives 6dp on each side of center.
            val arm = size.minDimension / 2f
            drawLine(lineColor, Offset(center.x - arm, center.y), Offset(center.x + arm, center.y), strokeWidth = STEP_STROKE.toPx(), cap = StrokeCap.Round)
            // Both buttons draw the horizontal bar, and only the plus button adds the vertical
            // one.
            if (plus) {
                drawLine(lineColor, Offset(center.x, center.y - arm), Offset(center.x, center.y + arm), strokeWidth = STEP_STROKE.toPx(), cap = StrokeCap.Round)
            }
        }
    }
}

/**
 * Strips one unit suffix per step, trimming around them, and maps null, blank or unit-only input
 * to "--". Because "°C" is removed before "°" and "C", " 23.5°C " becomes "23.5", "23 ℃" becomes
 * "23", and "°" becomes "".
 */
fun normalizeTemp(raw: String?): String {
    if (raw.isNullOrBlank()) return "--"
    val normalized = raw.trim()
        .removeSuffix("℃")
        .removeSuffix("°C")
        .removeSuffix("°")
        .removeSuffix("C")
        .trim()
    // An input made only of a unit, such as "℃", ends here as empty and is shown as "--".
    return normalized.ifEmpty { "--" }
}
