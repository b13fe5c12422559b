/*
 * Builds the climate screen in Compose and the click handlers that change its settings.
 * ClimateRail draws the temperature stepper, the power controls and the list of active modes; it
 * receives all of its state as parameters and reports presses through callbacks. The wind,
 * outlet-position and seat handlers share one pattern. Each reads the current MutableState value,
 * writes the new value at once so the UI updates before the vehicle answers, and then passes a
 * command name and an undo lambda to onChange. Shared tiles, seat blocks and level rows are reused
 * by the stateless AcAirflowGrid and AcHeatVentGrid, which only report the new value to their
 * callbacks.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import com.garvibex.app.Commands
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
import androidx.compose.foundation.layout.Arrangement
import com.garvibex.app.VehicleCapabilities
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.Color

// Read and write helpers for the AC screen's state holders.
private fun getWindLevel(state: MutableState<Int>) = state.value
/**
 * Writing value on a Compose MutableState schedules recomposition of every composable that read
 * it, which is how the immediate writes in the click handlers reach the screen.
 */
private fun setWindLevel(state: MutableState<Int>, value: Int) { state.value = value }
private fun readFlag(state: MutableState<Boolean>) = state.value
/**
 * In this file only onWindLevelClick calls this, and it always passes true.
 */
private fun setWindPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getPosition(state: MutableState<String>) = state.value
/**
 * The position values written in this file are "all" and "wshld".
 */
private fun setPosition(state: MutableState<String>, value: String) { state.value = value }
/**
 * The seat helpers and the numbered Extra helpers are identical and bind to no particular holder.
 * Which setting each one reads or writes depends only on the state the caller passes in.
 */
private fun getDriverHeating(state: MutableState<Int>) = state.value
private fun setDriverHeating(state: MutableState<Int>, value: Int) { state.value = value }
private fun getDriverVentilation(state: MutableState<Int>) = state.value
private fun setDriverVentilation(state: MutableState<Int>, value: Int) { state.value = value }
private fun getPassengerHeating(state: MutableState<Int>) = state.value
private fun setPassengerHeating(state: MutableState<Int>, value: Int) { state.value = value }
private fun getPassengerVentilation(state: MutableState<Int>) = state.value
private fun setPassengerVentilation(state: MutableState<Int>, value: Int) { state.value = value }
private fun readExtraInt5(state: MutableState<Int>) = state.value
private fun writeExtraInt5(state: MutableState<Int>, value: Int) { state.value = value }
private fun readExtraInt6(state: MutableState<Int>) = state.value
private fun writeExtraInt6(state: MutableState<Int>, value: Int) { state.value = value }

// Builds the display name of an AC setting; the "wshld" mode marks the high-temperature setup.
private fun adjustName(
fallbackName: String,
    settingId: Int,
    prefix: String,
    valueState: MutableState<Int>,
    modeState: MutableState<String>,
    model: String,
    level: Int = getWindLevel(valueState),
    position: String = getPosition(modeState),
    value: String = fallbackName,
) = Commands.acSettingName(
    model = model,
    settingId = settingId,
    value = level,
    functionType = prefix,
    fallbackName = value,
    highTemperatureSetup = position == "wshld",
    controlModeName = position,
)

// Content of the AC section: the temperature setting, the power control and
// the list of running features.
@Composable
internal fun ColumnScope.ClimateRail(
    colors: AppColors,
    activeModes: List<String>,
    busy: Boolean,
    targetTemp: Int,
    onTempStep: (delta: Int) -> Unit,
    acOn: Boolean,
    progress: State<Float>,
    onToggle: (turnOn: Boolean) -> Unit,
    intensity: String,
    tempC: String,
    onRefresh: () -> Unit,
) {
    // ---- Temperature stepper ----
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The minus button is disabled while busy or when AcTempDraft.canStep returns false for a
        // step of -1 from targetTemp, so a click only fires when both checks allow it.
        TempStepButton(
            plus = false,
            enabled = !busy && AcTempDraft.canStep(targetTemp, -1),
            onClick = { onTempStep(-1) },
            touchSize = 44.dp,
            armSize = 15.dp,
            label = "降低设定温度",
        )
        // Weight 1f gives this column all the width left between the two 44dp buttons, which keeps
        // the readout centered between them.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Large display with the unit next to it.
            Row(verticalAlignment = Alignment.Bottom) {
                // The raw Int is shown as is, with no formatting or decimal places.
                Text(
                    "$targetTemp",
                    color = colors.textPrimary,
                    fontSize = 60.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = (-2).sp,
                    maxLines = 1,
                )
                // The row aligns its children to the bottom, so the 24dp bottom padding lifts the
                // 20sp unit up beside the 60sp digits instead of resting on their baseline.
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
        // This mirrors the minus button and uses the same busy and canStep checks with a step of
        // +1.
        TempStepButton(
            plus = true,
            enabled = !busy && AcTempDraft.canStep(targetTemp, +1),
            onClick = { onTempStep(+1) },
            touchSize = 44.dp,
            armSize = 15.dp,
            label = "升高设定温度",
        )
    }
    // The spacing is 16dp above the divider and 14dp below it; the second divider further down
    // uses 14dp and 11dp.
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
        // The press requests the opposite of acOn. The button does not hold its own on/off
        // state.
        AcPowerButton(
            isOn = acOn,
            dimmed = busy,
            progress = progress,
            size = 46.dp,
            iconSize = 26.dp,
            onClick = { if (!busy) onToggle(!acOn) },
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f makes the text column absorb the free width, which pushes the pill to the end
        // of the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // The title depends only on acOn. A pending command is shown through the dimmed power
            // button and the pill color, not here.
            Text(
                if (acOn) "空调运行中" else "空调已关闭",
                color = colors.textPrimary,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(3.dp))
            // When off, the unit is appended here, so tempC is expected without one. A single
            // line with ellipsis keeps a long hint from pushing the pill aside.
            Text(
                if (acOn) intensity else "车内 $tempC℃",
                color = colors.textSecondary,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The pill has a neutral background while the AC is on and an accent tint while it is off.
        // AcPowerButton ignores presses while busy inside its lambda, whereas this pill turns off
        // its clickable, so either way onToggle(!acOn) is only sent when not busy.
        Box(
            Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(
                    if (acOn) colors.textPrimary.copy(alpha = 0.06f)
                    else colors.accent.copy(alpha = 0.14f)
                )
                .clickable(enabled = !busy) { onToggle(!acOn) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // statusText names the action a press performs, not the current state, so it shows the
            // opposite of the title above.
            Text(
                statusText(acOn),
                color = when {
                    // The when checks busy first, so a pending command greys the label whether the
                    // AC is on or off.
                    busy -> colors.textSecondary.copy(alpha = 0.5f)
                    acOn -> colors.textSecondary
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

    // ---- Running activeModes + refresh ----
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "运行状态",
            modifier = Modifier.weight(1f),
            fontSize = 11.5.sp,
            color = colors.textSecondary,
        )
        // Unlike the temperature and power controls, the refresh row stays clickable while busy.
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

    // An empty list shows a fixed placeholder line instead of leaving the area blank.
    if (activeModes.isEmpty()) {
        Text(
            "当前没有开启的空调或舒适功能",
            fontSize = 12.sp,
            color = colors.textSecondary.copy(alpha = 0.85f),
        )
    } else {
        // A spacer goes only before entries after the first, so n modes get n−1 gaps of 6dp; for
        // example, three modes get two gaps.
        activeModes.forEachIndexed { idx, d ->
            if (idx > 0) Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 5dp accent circle serves as the bullet for each entry.
                Box(
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(colors.accent)
                )
                Spacer(Modifier.width(7.dp))
                // Each entry is displayed verbatim, so the caller supplies the final text.
                Text(d, fontSize = 12.5.sp, color = colors.textPrimary)
            }
        }
    }
}

// ---- Power / status / toggle -----------------------------------------------

private fun statusText(acOn: Boolean): String =
    if (acOn) "关闭" else "开启"

// Helpers of AcScreen for the toggles, the circulation and wind level buttons, the outlet
// position row and the seat row of the climate panel. They rely on these members of AcScreen.kt:
//
// private fun getWindLevel(levelState: MutableState<Int>): Int
// private fun setWindLevel(levelState: MutableState<Int>, value: Int)
// private fun setWindPending(pendingState: MutableState<Boolean>, value: Boolean)
// private fun getPosition(positionState: MutableState<String>): String
// private fun setPosition(positionState: MutableState<String>, value: String)
// private fun getDriverHeating(state: MutableState<Int>): Int
// private fun setDriverHeating(state: MutableState<Int>, value: Int)
// private fun getDriverVentilation(state: MutableState<Int>): Int
// private fun setDriverVentilation(state: MutableState<Int>, value: Int)
// private fun getPassengerHeating(state: MutableState<Int>): Int
// private fun setPassengerHeating(state: MutableState<Int>, value: Int)
// private fun getPassengerVentilation(state: MutableState<Int>): Int
// private fun setPassengerVentilation(state: MutableState<Int>, value: Int)
// fun adjustName(base: String, index: Int, tag: String, levelState: MutableState<Int>, positionState: MutableState<String>, mode: String, level: Int = 0, position: String? = null, value: String? = null): String
// @Composable private fun AcChoiceTile(glyph: AcGlyph, label: String, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit)
// @Composable private fun AcSeatBlock(title: String, heating: Int?, ventilation: Int?, enabled: Boolean, modifier: Modifier, onHeatingChange: (Int) -> Unit, onVentilationChange: (Int) -> Unit)
// @Composable private fun AcRowGroup(content: @Composable ColumnScope.() -> Unit)
// @Composable private fun ColumnScope.steeringRowContent(capabilities: VehicleCapabilities, disabled: Boolean, steeringState: MutableState<Int>, onChange: (String, (() -> Unit)?) -> Unit, mirrorState: MutableState<Int>)

private fun onFirstToggleClick(onToggle: (Boolean) -> Unit, checked: Boolean) {
    // Sends the negation of checked; for example, checked = true results in onToggle(false).
    onToggle(!checked)
}

/**
 * This has the same body as onFirstToggleClick, so which toggle it serves depends only on the
 * callback it is given.
 */
private fun onSecondToggleClick(onToggle: (Boolean) -> Unit, checked: Boolean) {
    onToggle(!checked)
}

// Flips the circulation between outside and inside air; this change has no undo.
private fun onCircleClick(
    onChange: (String, (() -> Unit)?) -> Unit,
    circle: String,
    index: Int,
    tag: String,
    levelState: MutableState<Int>,
    positionState: MutableState<String>,
) {
    // The value argument overrides adjustName's fallbackName, so Commands.acSettingName receives
    // the flipped value with "circle" as the model. Anything other than "out" flips to "out"; for
    // example, "in" becomes "out". No local state is written, and the undo is null.
    onChange(
        adjustName(circle, index, tag, levelState, positionState, "circle", value = if (circle == "out") "in" else "out"),
        null,
    )
}

// Applies the new wind level at once and hands the caller an undo that restores the previous one.
private fun onWindLevelClick(
    level: Int,
    onChange: (String, (() -> Unit)?) -> Unit,
    levelState: MutableState<Int>,
    base: String,
    index: Int,
    tag: String,
    positionState: MutableState<String>,
    pendingState: MutableState<Boolean>,
) {
    // A tap on the level already set returns early, so no command is sent and no state is written;
    // for example, tapping 3 while at 3 does nothing.
    if (level != getWindLevel(levelState)) {
        // The name is built before the state write. Passing level explicitly overrides the
        // default, which would read levelState, so the name always reflects the requested level.
        val name = adjustName(base, index, tag, levelState, positionState, "wind", level = level)
        // The previous level is captured before the write so the undo can restore it; for example,
        // going from 2 to 4 yields an undo that sets 2.
        val previous = getWindLevel(levelState)
        setWindLevel(levelState, level)
        // The pending flag is raised together with the level, and the undo lambda restores only
        // the level.
        setWindPending(pendingState, true)
        // The trailing lambda is the undo; onChange decides whether and when to run it.
        onChange(name) { setWindLevel(levelState, previous) }
    }
}

/**
 * Selection is derived from positionState alone. Any value other than "wshld" highlights the first
 * tile, so exactly one tile is always highlighted, even for unexpected values.
 */
@Composable
private fun ColumnScope.PositionRow(
    disabled: Boolean,
    positionState: MutableState<String>,
    levelState: MutableState<Int>,
    base: String,
    index: Int,
    tag: String,
    onChange: (String, (() -> Unit)?) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        AcChoiceTile(
            glyph = AcGlyph.Wind,
            label = "全车出风",
            selected = getPosition(positionState) != "wshld",
            enabled = !disabled,
            modifier = Modifier.weight(1f),
            onClick = { onPositionAllClick(onChange, positionState, base, index, tag, levelState) },
        )
        AcChoiceTile(
            glyph = AcGlyph.Defrost,
            label = "前挡出风",
            selected = getPosition(positionState) == "wshld",
            enabled = !disabled,
            modifier = Modifier.weight(1f),
            onClick = { onPositionWshldClick(onChange, positionState, base, index, tag, levelState) },
        )
    }
}

/**
 * The guard compares against "all", while the tile's highlight compares against "wshld". If
 * positionState holds some third value, the first tile is already highlighted, yet a tap still
 * sends "all" and writes it.
 */
private fun onPositionAllClick(
    onChange: (String, (() -> Unit)?) -> Unit,
    positionState: MutableState<String>,
    base: String,
    index: Int,
    tag: String,
    levelState: MutableState<Int>,
) {
    if (getPosition(positionState) != "all") {
        // Passing position = "all" overrides the default read of positionState, so the name
        // reflects the requested outlet and not the current one.
        val name = adjustName(base, index, tag, levelState, positionState, "position", position = "all")
        // The old position is read before setPosition overwrites it; the undo lambda writes this
        // value back.
        val previous = getPosition(positionState)
        setPosition(positionState, "all")
        onChange(name) { setPosition(positionState, previous) }
    }
}

/**
 * This mirrors onPositionAllClick. Because position = "wshld" reaches adjustName, the
 * acSettingName call also gets highTemperatureSetup = true.
 */
private fun onPositionWshldClick(
    onChange: (String, (() -> Unit)?) -> Unit,
    positionState: MutableState<String>,
    base: String,
    index: Int,
    tag: String,
    levelState: MutableState<Int>,
) {
    if (getPosition(positionState) != "wshld") {
        val name = adjustName(base, index, tag, levelState, positionState, "position", position = "wshld")
        val previous = getPosition(positionState)
        setPosition(positionState, "wshld")
        onChange(name) { setPosition(positionState, previous) }
    }
}

/**
 * Seat blocks appear only when at least one side is shown. The steering and mirror group depends
 * only on capabilities, so it can appear with no seat row above it.
 */
@Composable
private fun ColumnScope.SeatRow(
    showDriver: Boolean,
    showPassenger: Boolean,
    capabilities: VehicleCapabilities,
    disabled: Boolean,
    driverHeatingState: MutableState<Int>,
    onChange: (String, (() -> Unit)?) -> Unit,
    driverVentilationState: MutableState<Int>,
    passengerHeatingState: MutableState<Int>,
    passengerVentilationState: MutableState<Int>,
    steeringState: MutableState<Int>,
    mirrorState: MutableState<Int>,
) {
    if (showDriver || showPassenger) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (showDriver) {
                // Each block has weight 1f, so two blocks split the row evenly and a single block
                // takes the full width.
                AcSeatBlock(
                    title = "主驾驶位",
                    heating = if (capabilities.seatHeating.driver) getDriverHeating(driverHeatingState) else null,
                    ventilation = if (capabilities.seatVentilation.driver) getDriverVentilation(driverVentilationState) else null,
                    enabled = !disabled,
                    modifier = Modifier.weight(1f),
                    onHeatingChange = { value -> onDriverHeatingChange(onChange, driverHeatingState, value) },
                    onVentilationChange = { value -> onDriverVentilationChange(onChange, driverVentilationState, value) },
                )
            }
            if (showPassenger) {
                AcSeatBlock(
                    title = "副驾驶位",
                    heating = if (capabilities.seatHeating.passenger) getPassengerHeating(passengerHeatingState) else null,
                    ventilation = if (capabilities.seatVentilation.passenger) getPassengerVentilation(passengerVentilationState) else null,
                    enabled = !disabled,
                    modifier = Modifier.weight(1f),
                    onHeatingChange = { value -> onPassengerHeatingChange(onChange, passengerHeatingState, value) },
                    onVentilationChange = { value -> onPassengerVentilationChange(onChange, passengerVentilationState, value) },
                )
            }
        }
    }
    if (capabilities.steeringWheelHeating || capabilities.mirrorHeating) {
        // The 10dp gap is added only when a seat row sits above the group.
        if (showDriver || showPassenger) { Spacer(modifier = Modifier.height(10.dp)) }
        AcRowGroup {
            AcFeatureRows(capabilities, disabled, steeringState, onChange, mirrorState)
        }
    }
}

/**
 * Unlike the wind and position handlers, this one has no equality guard. AcSeatBlock always passes
 * (level + 1) % 4, which differs from the current level, so calls from there always change it. The
 * name encodes the new level; for example, 2 gives "driverSeatHeating_2".
 */
private fun onDriverHeatingChange(onChange: (String, (() -> Unit)?) -> Unit, state: MutableState<Int>, value: Int) {
    val previous = getDriverHeating(state)
    setDriverHeating(state, value)
    onChange("driverSeatHeating_$value") { setDriverHeating(state, previous) }
}

/**
 * This follows the same capture, write and undo pattern for driver ventilation.
 */
private fun onDriverVentilationChange(onChange: (String, (() -> Unit)?) -> Unit, state: MutableState<Int>, value: Int) {
    val previous = getDriverVentilation(state)
    setDriverVentilation(state, value)
    onChange("driverSeatVentilation_$value") { setDriverVentilation(state, previous) }
}

/**
 * This follows the same pattern, with the "passengerSeatHeating_" prefix.
 */
private fun onPassengerHeatingChange(onChange: (String, (() -> Unit)?) -> Unit, state: MutableState<Int>, value: Int) {
    val previous = getPassengerHeating(state)
    setPassengerHeating(state, value)
    onChange("passengerSeatHeating_$value") { setPassengerHeating(state, previous) }
}

/**
 * This follows the same pattern, with the "passengerSeatVentilation_" prefix.
 */
private fun onPassengerVentilationChange(onChange: (String, (() -> Unit)?) -> Unit, state: MutableState<Int>, value: Int) {
    val previous = getPassengerVentilation(state)
    setPassengerVentilation(state, value)
    onChange("passengerSeatVentilation_$value") { setPassengerVentilation(state, previous) }
}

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
    // Steering heat cycles 0→1→2→0 through (v + 1) % 3; for example, from 2 the next level is 0
    // and the command sent is "steeringWheelHeating_0".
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
    // The divider is drawn only when both rows are present.
    if (capabilities.steeringWheelHeating && capabilities.mirrorHeating) AcRowDivider()
    // Mirror heat is binary. Any positive value counts as on and goes to 0, while 0 or a negative
    // value goes to 1. The command carries an on/off suffix instead of a number.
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
internal fun AcBusyStrip(text: String) {
    // Colors come from the LocalAppColors composition local rather than from a parameter as in
    // ClimateRail.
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
        // With no progress value given, the indicator spins indefinitely.
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = c.accent,
            strokeWidth = 1.8.dp,
        )
        Spacer(Modifier.width(9.dp))
        // softWrap = false together with maxLines = 1 keeps the line single, so a long command
        // label is cut with an ellipsis.
        Text(
            text = "正在下发：${text}，等待车端确认…",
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
internal fun AcTopBar(onBack: () -> Unit) {
    val c = LocalAppColors.current
    // The back button is aligned to CenterStart and the title to Center of the same full-width
    // box, so the title is centered on the bar's width and not on the space right of the button.
    Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.TopStart) {
        Box(
            // 返回键靠左并垂直居中。
            Modifier.align(Alignment.CenterStart)
                .size(34.dp).clip(CircleShape).background(c.panelBg).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) { AcIcon(AcGlyph.ChevronLeft, c.textPrimary, size = 17.dp, strokeWidth = 1.9.dp) }
        Text(
            text = "空调",
            modifier = Modifier.align(Alignment.Center),
            color = c.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Wide tile with a leading icon, a single-line label and a trailing chevron. */
@Composable
internal fun AcWideTile(
    glyph: AcGlyph,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A single tint dims both the icon and the label when disabled, while the chevron keeps the
    // same color either way.
    val c = LocalAppColors.current
    val iconTint = if (enabled) c.textPrimary else c.textSecondary.copy(alpha = 0.42f)
    // clickable comes after clip, so the ripple stays inside the rounded shape. It comes before
    // padding, so the whole tile, padding included, responds to touch.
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
        // Weight 1f lets the label take the free width, which pins the chevron to the trailing
        // edge.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = iconTint,
            fontSize = 12.5.sp,
            maxLines = 1,
        )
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
    // The checks run in order: disabled, then selected, then normal. A disabled tile therefore
    // dims its content even when selected.
    val iconTint = when {
        !enabled -> c.textSecondary.copy(alpha = 0.42f)
        selected -> c.accent
        else -> c.textSecondary
    }
    // The background depends only on selected, so a disabled but selected tile keeps its accent
    // background while its content is dimmed.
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

/**
 * A null heating or ventilation hides that row, so when both are null the block shows only its
 * title.
 */
@Composable
private fun AcSeatBlock(
    title: String,
    heating: Int?,
    ventilation: Int?,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onHeatingChange: (Int) -> Unit,
    onVentilationChange: (Int) -> Unit,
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
        if (heating != null) {
            // active is bound to enabled, so enabled rows use the compact panel layout and
            // disabled rows fall back to the larger transparent layout. A tap sends (heating + 1)
            // % 4; for example, 3 wraps to 0.
            AcLevelRow(
                glyph = AcGlyph.SeatHeat,
                label = "加热",
                level = heating,
                maxLevel = 3,
                active = enabled,
                enabled = enabled,
            ) { onHeatingChange((heating + 1) % 4) }
        }
        if (ventilation != null) {
            // The 6dp gap appears only when both rows are present.
            if (heating != null) Spacer(Modifier.height(6.dp))
            AcLevelRow(
                glyph = AcGlyph.SeatVent,
                label = "通风",
                level = ventilation,
                maxLevel = 3,
                active = enabled,
                enabled = enabled,
            ) { onVentilationChange((ventilation + 1) % 4) }
        }
    }
}

/**
 * The content lambda is handed straight to Column, so callers draw rows with the ColumnScope
 * receiver inside the shared rounded background.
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

/**
 * The 40dp start inset starts the line past the row's leading icon.
 */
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

/**
 * One climate control row: a glyph + label + [maxLevel] level dots, a dot lit
 * when its index ≤ [level], the rest a dim empty-track. The glyph and label
 * take the accent while any dot is lit. Dimmed when not [enabled];
 * [active] gives a tighter layout on a soft panel background.
 */
@Composable
private fun AcLevelRow(
    glyph: AcGlyph,
    label: String,
    level: Int,           // number of lit dots (0 = all off)
    maxLevel: Int,        // total dot count
    enabled: Boolean,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    val p = LocalAppColors.current
    // Only a positive level counts as on, so 0 or a negative level keeps the neutral tint.
    val on = level > 0
    // The checks run in order: disabled, then on, then neutral. A disabled row stays dim even when
    // its level is above zero.
    val tint = when {
        !enabled -> p.textSecondary.copy(alpha = 0.42f)
        on       -> p.accent
        else     -> p.textPrimary
    }
    // Here too, clickable comes after clip and before padding, so the rounded shape bounds the
    // ripple and the padded area is part of the touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) p.panelBg.copy(alpha = 0.55f) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick) // 可选中
            .padding(horizontal = if (active) 8.dp else 12.dp, vertical = if (active) 7.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        AcIcon(glyph, tint, size = if (active) 16.dp else 18.dp, strokeWidth = 1.5.dp) // 紧凑=小图标
        Spacer(Modifier.width(if (active) 7.dp else 9.dp))
        // Weight 1f lets the label fill the middle, which pushes the dot row to the end.
        Text(label, color = tint, fontSize = if (active) 11.5.sp else 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(if (active) 8.dp else 10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(if (active) 5.dp else 6.dp), verticalAlignment = Alignment.CenterVertically) { // 紧凑=点更小
            // Dot i is lit when i + 1 ≤ level, so the first `level` dots light. For example,
            // total 4 and level 2 lights dots 0 and 1. A level above maxLevel lights every dot, and
            // zero or negative lights none.
            repeat(maxLevel) { i ->
                val lit = (i + 1) <= level
                Box(
                    modifier = Modifier
                        .size(if (active) 6.dp else 7.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // Lit dots reuse tint, so in a disabled row they take the dim
                                // disabled color. Unlit dots drop from 0.14 to 0.07 alpha.
                                lit -> tint
                                else -> p.textPrimary.copy(alpha = if (enabled) 0.14f else 0.07f)
                            },
                        ),
                )
            }
        }
    }
}

/** 出风方向：全车 / 前挡两格，点选后回调新的出风位置（"all" / "wshld"）。 */
@Composable
internal fun AcAirflowGrid(selected: String, enabled: Boolean, onSelect: (String) -> Unit) {
    // This shows the same two tiles as PositionRow but holds no state; the new value goes only to
    // onSelect.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        AcChoiceTile(AcGlyph.Wind, "全车出风", selected != "wshld", enabled, Modifier.weight(1f)) {
            // The guard skips onSelect when "all" is already selected. A third value highlights
            // this tile, yet a tap still reports "all".
            if (selected != "all") onSelect("all")
        }
        AcChoiceTile(AcGlyph.Defrost, "前挡出风", selected == "wshld", enabled, Modifier.weight(1f)) {
            // onSelect("wshld") is reported only when the selection is something else, so a repeat
            // tap on the highlighted tile sends nothing.
            if (selected != "wshld") onSelect("wshld")
        }
    }
}

/** 座椅加热/通风与方向盘、后视镜加热；回调给出点按后的新档位。 */
@Composable
internal fun AcHeatVentGrid(
    showDriver: Boolean,
    showPassenger: Boolean,
    capabilities: VehicleCapabilities,
    enabled: Boolean,
    driverHeat: Int,
    onDriverHeat: (Int) -> Unit,
    coDriverHeat: Int,
    onPassengerHeat: (Int) -> Unit,
    driverVent: Int,
    onDriverVent: (Int) -> Unit,
    coDriverVent: Int,
    onPassengerVent: (Int) -> Unit,
    steerHeat: Int,
    onSteerHeat: (Int) -> Unit,
    mirrorHeat: Int,
    onMirrorHeat: (Int) -> Unit,
) {
    // The layout matches SeatRow with AcFeatureRows, but the levels are plain Ints. The callbacks
    // receive the next level with no state write and no undo.
    Column {
        if (showDriver || showPassenger) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // takeIf returns null when the capability is false, which hides that row inside
                // AcSeatBlock.
                if (showDriver) AcSeatBlock(
                    "主驾驶位", driverHeat.takeIf { capabilities.seatHeating.driver },
                    driverVent.takeIf { capabilities.seatVentilation.driver }, enabled, Modifier.weight(1f),
                    onDriverHeat, onDriverVent,
                )
                if (showPassenger) AcSeatBlock(
                    "副驾驶位", coDriverHeat.takeIf { capabilities.seatHeating.passenger },
                    coDriverVent.takeIf { capabilities.seatVentilation.passenger }, enabled, Modifier.weight(1f),
                    onPassengerHeat, onPassengerVent,
                )
            }
        }
        if (capabilities.steeringWheelHeating || capabilities.mirrorHeating) {
            if (showDriver || showPassenger) Spacer(Modifier.height(10.dp))
            AcRowGroup {
                if (capabilities.steeringWheelHeating) {
                    // Steering heat cycles 0→1→2→0, with two dots; active is left at its default
                    // of false, so the row uses the larger layout.
                    AcLevelRow(AcGlyph.Steering, "方向盘加热", steerHeat, 2, enabled) { onSteerHeat((steerHeat + 1) % 3) }
                }
                if (capabilities.steeringWheelHeating && capabilities.mirrorHeating) AcRowDivider()
                if (capabilities.mirrorHeating) {
                    // Any positive mirror value reports 0 and anything else reports 1, matching
                    // the binary rule in AcFeatureRows.
                    AcLevelRow(AcGlyph.Mirror, "后视镜加热", mirrorHeat, 1, enabled) { onMirrorHeat(if (mirrorHeat > 0) 0 else 1) }
                }
            }
        }
    }
}
