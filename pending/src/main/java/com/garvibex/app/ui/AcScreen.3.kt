package com.garvibex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvibex.app.VehicleCapabilities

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
    // This passes the inverted checked state and has no undo.
    onToggle(!checked)
}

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
    // Any circulation value other than "out" is sent as a switch to "out". No undo is offered,
    // unlike the wind, position and seat changes.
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
    // Clicking the level already shown does nothing, so no change or undo is sent.
    if (level != getWindLevel(levelState)) {
        // The name is built while levelState still holds the old level, before it is overwritten
        // two lines below.
        val name = adjustName(base, index, tag, levelState, positionState, "wind", level = level)
        // The previous level is captured before the write; the undo closure restores that value.
        val previous = getWindLevel(levelState)
        setWindLevel(levelState, level)
        // The undo only restores the level and leaves the pending flag as set here.
        setWindPending(pendingState, true)
        onChange(name) { setWindLevel(levelState, previous) }
    }
}

/**
 * Exactly one of the two tiles is selected, because both test the same position against "wshld".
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
    // Both tiles take weight 1f, so they split the row width evenly.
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

private fun onPositionAllClick(
    onChange: (String, (() -> Unit)?) -> Unit,
    positionState: MutableState<String>,
    base: String,
    index: Int,
    tag: String,
    levelState: MutableState<Int>,
) {
    // The "all" tile shows as selected for any position other than "wshld", but this click only
    // does nothing when the position is exactly "all". Any other value is still switched to "all".
    if (getPosition(positionState) != "all") {
        val name = adjustName(base, index, tag, levelState, positionState, "position", position = "all")
        // The previous position is read before it is overwritten, so the undo can restore it.
        val previous = getPosition(positionState)
        setPosition(positionState, "all")
        onChange(name) { setPosition(positionState, previous) }
    }
}

private fun onPositionWshldClick(
    onChange: (String, (() -> Unit)?) -> Unit,
    positionState: MutableState<String>,
    base: String,
    index: Int,
    tag: String,
    levelState: MutableState<Int>,
) {
    // This is a no-op when the windshield position is already set. Otherwise it mirrors the "all"
    // handler with the same undo.
    if (getPosition(positionState) != "wshld") {
        val name = adjustName(base, index, tag, levelState, positionState, "position", position = "wshld")
        val previous = getPosition(positionState)
        setPosition(positionState, "wshld")
        onChange(name) { setPosition(positionState, previous) }
    }
}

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
    // The seat row is left out entirely when neither seat is shown.
    if (showDriver || showPassenger) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (showDriver) {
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
    // The steering and mirror group depends only on its own capabilities, so it can appear without
    // a seat row.
    if (capabilities.steeringWheelHeating || capabilities.mirrorHeating) {
        // The spacer is added only when a seat row sits above the group.
        if (showDriver || showPassenger) { Spacer(modifier = Modifier.height(10.dp)) }
        AcRowGroup {
            steeringRowContent(capabilities, disabled, steeringState, onChange, mirrorState)
        }
    }
}

/**
 * Unlike the wind and position handlers, the seat handlers do not skip an unchanged value. The
 * name carries the new value, e.g. value 2 gives "driverSeatHeating_2".
 */
private fun onDriverHeatingChange(onChange: (String, (() -> Unit)?) -> Unit, state: MutableState<Int>, value: Int) {
    val previous = getDriverHeating(state)
    setDriverHeating(state, value)
    onChange("driverSeatHeating_$value") { setDriverHeating(state, previous) }
}

private fun onDriverVentilationChange(onChange: (String, (() -> Unit)?) -> Unit, state: MutableState<Int>, value: Int) {
    val previous = getDriverVentilation(state)
    setDriverVentilation(state, value)
    onChange("driverSeatVentilation_$value") { setDriverVentilation(state, previous) }
}

private fun onPassengerHeatingChange(onChange: (String, (() -> Unit)?) -> Unit, state: MutableState<Int>, value: Int) {
    val previous = getPassengerHeating(state)
    setPassengerHeating(state, value)
    onChange("passengerSeatHeating_$value") { setPassengerHeating(state, previous) }
}

private fun onPassengerVentilationChange(onChange: (String, (() -> Unit)?) -> Unit, state: MutableState<Int>, value: Int) {
    val previous = getPassengerVentilation(state)
    setPassengerVentilation(state, value)
    onChange("passengerSeatVentilation_$value") { setPassengerVentilation(state, previous) }
}
