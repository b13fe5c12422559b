package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import com.garvibex.app.Commands

// Read and write helpers for the AC screen's state holders.
private fun readValue(state: MutableState<Int>) = state.value
/**
 * Writing state.value goes through the Compose snapshot system, so composables that read this
 * holder may recompose. No range check is made on the value.
 */
private fun writeValue(state: MutableState<Int>, value: Int) { state.value = value }
private fun readFlag(state: MutableState<Boolean>) = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMode(state: MutableState<String>) = state.value
/**
 * The numbered Extra helpers are identical and bind to no particular holder. Which setting each
 * one reads or writes depends only on the state the caller passes in.
 */
private fun readExtraInt1(state: MutableState<Int>) = state.value
private fun writeExtraInt1(state: MutableState<Int>, value: Int) { state.value = value }
private fun readExtraInt2(state: MutableState<Int>) = state.value
private fun writeExtraInt2(state: MutableState<Int>, value: Int) { state.value = value }
private fun readExtraInt3(state: MutableState<Int>) = state.value
private fun writeExtraInt3(state: MutableState<Int>, value: Int) { state.value = value }
private fun readExtraInt4(state: MutableState<Int>) = state.value
private fun writeExtraInt4(state: MutableState<Int>, value: Int) { state.value = value }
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
    value: Int = readValue(valueState),
    mode: String = readMode(modeState),
    name: String = fallbackName,
) = Commands.acSettingName(
    model = model,
    settingId = settingId,
    value = value,
    functionType = prefix,
    fallbackName = name,
    highTemperatureSetup = mode == "wshld",
    controlModeName = mode,
)
