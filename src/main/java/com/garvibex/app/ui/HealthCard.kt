/*
 * Renders a vehicle health panel with a header verdict, three reading cells, and either an
 * all-clear row or the list of running power drains plus a shut-down button. VehicleHealthCard
 * reads theme colors from LocalAppColors, picks good/warn shades by dark mode, and passes the warn
 * color down to BatteryCell, DrainChip and ShutDownButton. Reading strings go through
 * VehiclePowerWatch.parseReading and then formatBatteryValue before display. The card holds no
 * state of its own: closing, progress and onShutDown come from the caller and drive the button's
 * text and enabled state.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.ui.theme.StatusGood
import com.garvibex.app.ui.theme.StatusGoodDark
import com.garvibex.app.ui.theme.StatusWarn
import com.garvibex.app.ui.theme.StatusWarnDark

/**
 * 车辆健康卡：电池 / 高压读数（batteryTemp / chargeVoltage / chargeCurrent）+ 当前仍在
 * 持续耗电的功能清单 + 一键关闭入口。
 */
@Composable
fun VehicleHealthCard(
    status: CarStatus?,
    drains: List<PowerDrain>,
    closing: Boolean = false,
    progress: Pair<Int, Int>? = null,
    onShutDown: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    // good and warn are chosen once here, so every child shows the same dark-mode-aware pair.
    val good = if (colors.isDark) StatusGoodDark else StatusGood
    val warn = if (colors.isDark) StatusWarnDark else StatusWarn

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.panelBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "车辆健康",
                color = colors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            // The weighted spacer takes all leftover width, pushing the status dot and verdict to
            // the right edge.
            Spacer(Modifier.weight(1f))
            // 状态点 + 一句结论
            Box(
                Modifier
                    .size(6.dp)
                    .background(if (drains.isEmpty()) good else warn, CircleShape),
            )
            Spacer(Modifier.width(5.dp))
            // drains.isEmpty() sets both the dot and this text, so they always agree; with 3
            // drains both use warn and the text reads "3 项耗电".
            Text(
                text = if (drains.isEmpty()) "状态正常" else "${drains.size} 项耗电",
                color = if (drains.isEmpty()) good else warn,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(10.dp))

        // 三个核心读数：电池温度 · 电压 · 电流。
        // 燃油车改显冷却液温度 / 蓄电池电压 / 平均油耗。
        val fuelOnly = status?.isFuelOnly == true
        // A null status makes fuelOnly false, so the electric labels are shown, with values taken
        // from a null status.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            if (fuelOnly) {
                // Each cell gets weight(1f), so the three split the row width equally; fuel cells
                // pass no hint, so their values are never tinted warn.
                BatteryCell("冷却液温度", status?.coolantTemp, "℃", hint = null, warn, modifier = Modifier.weight(1f))
                BatteryCell("蓄电池电压", status?.chargeVoltage, "V", hint = null, warn, modifier = Modifier.weight(1f))
                BatteryCell("平均油耗", status?.avgFuel, "L/100km", hint = null, warn, modifier = Modifier.weight(1f))
            } else {
                // Only battery temperature carries a hint, from VehiclePowerWatch.batteryTempHint;
                // a non-null hint tints both the hint text and the value.
                BatteryCell(
                    "电池温度", status?.batteryTemp, "℃",
                    hint = VehiclePowerWatch.batteryTempHint(status?.batteryTemp),
                    warn, modifier = Modifier.weight(1f),
                )
                BatteryCell("电压", status?.chargeVoltage, "V", hint = null, warn, modifier = Modifier.weight(1f))
                BatteryCell("电流", status?.chargeCurrent, "A", hint = null, warn, modifier = Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(12.dp))

        // 耗电清单：为空时给一句结论，否则列出各项并提供一键关闭
        if (drains.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "没有额外耗电功能在运行",
                    color = good,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (fuelOnly) "发动机状态良好" else "电池状态良好",
                    color = colors.textSecondary,
                    fontSize = 10.5.sp,
                )
            }
        } else {
            Text(
                text = when {
                    // A locked or shut-down car gets the stronger advice to close; a null status
                    // falls to the generic wording.
                    status?.isShutDown == true || status?.locked == true ->
                        "锁车后仍有 ${drains.size} 项功能在耗电，建议关闭"
                    else -> "以下 ${drains.size} 项功能正在运行，会持续消耗电量"
                },
                color = colors.textSecondary,
                fontSize = 10.5.sp,
            )
            Spacer(Modifier.height(8.dp))

            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chips wrap onto new lines in list order, 6dp apart in both directions.
                drains.forEach { DrainChip(it, warn) }
            }

            // The button is enabled as !closing, so a running shutdown cannot be started again
            // from here.
            Spacer(Modifier.height(10.dp))

            // 一键关闭按钮
            ShutDownButton(
                closing = closing,
                progress = progress,
                enabled = !closing,
                color = colors.accent,
                onClick = onShutDown,
            )
        }
    }
}

@Composable
private fun BatteryCell(
    label: String,
    value: String?,
    unit: String,
    hint: String?,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    // 读数是字符串，这里只取数字部分展示
    val numeric = VehiclePowerWatch.parseReading(value)
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = colors.textSecondary, fontSize = 10.sp)
            if (hint != null) {
                Spacer(Modifier.width(3.dp))
                // 提示文字用告警色
                Text(hint, color = color, fontSize = 9.5.sp)
            }
        }
        Spacer(Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = numeric?.let { formatBatteryValue(it) } ?: "--",
                // 有提示时整个数值染告警色
                color = if (hint != null) color else colors.textPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.3).sp,
                maxLines = 1,
            )
            Spacer(Modifier.width(2.dp))
            // The bottom padding lifts the 10sp unit off the bottom edge of the Bottom-aligned
            // row, next to the 19sp value.
            Text(unit, color = colors.textSecondary, fontSize = 10.sp, modifier = Modifier.padding(bottom = 2.dp))
        }
    }
}

/** 1 位小数，整数不带 .0 */
fun formatBatteryValue(value: Double): String {
    // Rounds half up to one decimal: 12.34 → 123.4 → 123 → 12.3, and 3.96 → 39.6 → 40 → 4.0.
    val r = Math.round(value * 10) / 10.0
    // A whole result drops its fraction: 4.0 gives "4", while 12.3 stays "12.3".
    return if (r == r.toInt().toDouble()) r.toInt().toString() else r.toString()
}

@Composable
private fun DrainChip(drain: PowerDrain, color: Color) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dark theme uses the warn color for the label; light theme uses a fixed brown instead.
        Text(
            drain.label,
            color = if (colors.isDark) color else Color(0xFF8A5312),
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Medium,
        )
        // A blank detail skips both the spacer and the text, so the chip shows only the label with
        // no trailing gap.
        if (drain.detail.isNotBlank()) {
            Spacer(Modifier.width(4.dp))
            Text(drain.detail, color = colors.textSecondary, fontSize = 10.sp, maxLines = 1)
        }
    }
}

@Composable
private fun ShutDownButton(
    closing: Boolean,
    progress: Pair<Int, Int>?,
    enabled: Boolean,
    color: Color,
    onClick: () -> Unit,
) {
    // When disabled, the button fades to 0.62 alpha and clickable ignores taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(color, RoundedCornerShape(9.dp))
            .alpha(if (enabled) 1f else 0.62f)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = when {
                // The progress pair is shown as first/second, e.g. (2, 5) gives "正在关闭 2/5";
                // progress is ignored while not closing.
                closing && progress != null -> "正在关闭 ${progress.first}/${progress.second}"
                closing -> "正在关闭…"
                else -> "一键关闭全部"
            },
            color = Color.White,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
