/*
 * Renders the climate-control screen from a reported car status and the vehicle's capability
 * flags. Reported values are reduced to display values, and several of them seed local state that
 * is re-seeded whenever the reported value changes, so a user's pick shows at once and is replaced
 * by the car's next differing report. User actions update that local state and then call onCommand
 * with string commands; multi-step actions nest each following command as the callback argument of
 * the previous one. Capability flags decide which seat, steering-wheel and mirror controls appear
 * and which active modes are listed, while AcSection and AcSceneTile supply the shared panel and
 * tile layout.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.AcSwitchIntent
import com.garvibex.app.VehicleCapabilities
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.Dp

/**
 * Wind level used as the initial selection when the car reports none; it is also what the
 * circulation and airflow chains send in that case, since they read windLevelSelected.
 */
private const val DEFAULT_WIND = 2

@Composable
fun AcScreen(
    status: CarStatus?,
    caps: VehicleCapabilities,
    busy: Boolean,
    temp: Int,
    acOnOverride: Boolean? = null,
    busyText: String?,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onTempStep: (Int) -> Unit,
    onPower: (Boolean) -> Unit,
    onCommand: (String, (() -> Unit)?) -> Unit,
    onOpenScheduledAc: () -> Unit
) {
    val colors = LocalAppColors.current
    // acOn comes from AcSwitchIntent.shown, combining the reported flag with acOnOverride. It
    // drives the progress animation, the "空调运行中" mode entry and the ClimateRail toggle.
    val acOn = AcSwitchIntent.shown(status?.acOn, acOnOverride)
    val displayTemp = normalizeTemp(status?.interiorTemp)
    // The reported text is trimmed, parsed and clamped to the 1..7 range of the wind buttons
    // below. For example, " 9" becomes 7, while "abc" or a null status gives null.
    val carWindLevel = status?.acWindLevel?.trim()?.toIntOrNull()?.coerceIn(1, 7)
    // A null status or a null field falls back to "all" for position and "nohotcold" for mode, and
    // those defaults end up inside the take: and modeSet: commands.
    val carAcPosition = status?.acPosition ?: "all"
    val carAcMode = status?.acMode ?: "nohotcold"
    // Circulation is "out" only when the reported text contains 外; a missing status or any other
    // text counts as "in".
    val carAcCirculation = if (status?.acCircle?.contains("外") == true) "out" else "in"

    // Keyed on carWindLevel, so a local pick survives recomposition only until the car reports a
    // different level. At that point both this selection and windAwaitingReport reset to the
    // reported value and to false.
    var windLevelSelected by remember(carWindLevel) { mutableStateOf(carWindLevel ?: DEFAULT_WIND) }
    // Set to true by a wind-button tap, so the locally chosen level is shown even while the car
    // still reports none.
    var windAwaitingReport by remember(carWindLevel) { mutableStateOf(false) }
    // 车端未上报风量且未在本地选档时不显示档位
    val windLevel = if (carWindLevel == null && !windAwaitingReport) null else windLevelSelected
    // Local airflow position, reset whenever the reported position changes.
    var airPosition by remember(carAcPosition) { mutableStateOf(carAcPosition) }

    // 座椅/方向盘/后视镜加热档位随车端上报的值重置
    var seatHeatLevel by remember(status?.seatHeating?.driver ?: 0) { mutableStateOf(status?.seatHeating?.driver ?: 0) }
    var copSeatHeatLevel by remember(status?.seatHeating?.passenger ?: 0) { mutableStateOf(status?.seatHeating?.passenger ?: 0) }
    var seatVentLevel by remember(status?.seatVentilation?.driver ?: 0) { mutableStateOf(status?.seatVentilation?.driver ?: 0) }
    var copSeatVentLevel by remember(status?.seatVentilation?.passenger ?: 0) { mutableStateOf(status?.seatVentilation?.passenger ?: 0) }
    var steerHeatLevel by remember(status?.steeringWheelHeating ?: 0) { mutableStateOf(status?.steeringWheelHeating ?: 0) }
    // The Boolean report is mapped to a 0/1 level so the mirror uses the same Int level shape as
    // the other heat controls. The key is the mapped value, so only an on/off change re-seeds it.
    var mirrorHeatLevel by remember(if (status?.rearviewMirrorHeating == true) 1 else 0) {
        mutableStateOf(if (status?.rearviewMirrorHeating == true) 1 else 0)
    }

    // 空调未运行时进度固定为 0
    val runner = rememberLoopProgress(1500, acOn, 0L)
    // Never written here, so it stays at 0f; it exists so both branches below yield a State<Float>
    // for ClimateRail.
    val idleProgress = remember { mutableFloatStateOf(0f) }
    val chillProgress: State<Float> = if (acOn) runner else idleProgress

    // Summary line for the status card. For example, level 3, outer circulation and position "all"
    // give "3 挡风 · 外循环 · 全车出风"; any position other than "wshld" is labelled 全车出风, and with no wind
    // level the first part is dropped.
    val intensity = buildList {
        windLevel?.let { add("$it 挡风") }
        add(if (carAcCirculation == "out") "外循环" else "内循环")
        add(if (airPosition == "wshld") "前挡出风" else "全车出风")
    }.joinToString(" · ")

    // 空调主体状态
    val activeModes = buildList {
        if (acOn) add("空调运行中")
        // Each entry needs both the capability flag and a level above 0, so a level reported for a
        // seat the car lacks is not listed.
        if (caps.seatHeating.driver && seatHeatLevel > 0) add("主驾座椅加热 $seatHeatLevel 档")
        if (caps.seatVentilation.driver && seatVentLevel > 0) add("主驾座椅通风 $seatVentLevel 档")
        if (caps.seatHeating.passenger && copSeatHeatLevel > 0) add("副驾座椅加热 $copSeatHeatLevel 档")
        if (caps.seatVentilation.passenger && copSeatVentLevel > 0) add("副驾座椅通风 $copSeatVentLevel 档")
        if (caps.steeringWheelHeating && steerHeatLevel > 0) {
            // Level 1 reads 弱档; level 2 or more reads 强档.
            val stage = if (steerHeatLevel >= 2) "强档" else "弱档"
            add("方向盘加热 $stage")
        }
        if (caps.mirrorHeating && mirrorHeatLevel > 0) add("后视镜加热")
    }

    // The whole screen scrolls vertically, and the insets and horizontal padding sit inside the
    // scroll modifier.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AcTopBar(
            onBack = onBack
        )

        // The strip depends only on busyText being non-null, not on the busy flag that disables
        // the controls.
        if (busyText != null) {
            Spacer(Modifier.height(8.dp))
            AcBusyStrip(
                text = busyText
            )
        }

        // 空调运行状态卡
        AcSection(spacing = 18.dp) {
            ClimateRail(
                colors = colors,
                tempC = displayTemp,
                targetTemp = temp,
                onTempStep = onTempStep,
                acOn = acOn,
                progress = chillProgress,
                onToggle = onPower,
                intensity = intensity,
                activeModes = activeModes,
                onRefresh = onRefresh,
                busy = busy
            )
        }

        Spacer(Modifier.height(12.dp))

        // 一键控制
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Scene tiles are disabled while busy and send a single command with no follow-up.
            AcSceneTile(
                glyph = AcGlyph.Snowflake,
                label = "极速降温",
                enabled = !busy,
                modifier = Modifier.weight(1f),
                onClick = { onCommand("quickCool", null) }
            )
            AcSceneTile(
                glyph = AcGlyph.Sun,
                label = "一键制热",
                enabled = !busy,
                modifier = Modifier.weight(1f),
                onClick = { onCommand("quickHeat", null) }
            )
            AcSceneTile(
                glyph = AcGlyph.Defrost,
                label = "前挡除霜",
                enabled = !busy,
                modifier = Modifier.weight(1f),
                active = status?.windshieldDefrost == true,
                onClick = { onCommand("defrost", null) }
            )
            // The label names the mode a tap switches to, so it reads 内循环 while circulation is
            // outer. A tap sends cirSet, take, windSet, modeSet and temp, each passed as the
            // callback of the one before. For example, from "in" with no wind report it sends
            // "cirSet:out", "take:all", "windSet:2:out", "modeSet:out:nohotcold", then
            // "temp:<temp>".
            AcSceneTile(
                glyph = AcGlyph.Circulation,
                label = if (carAcCirculation == "out") "内循环" else "外循环",
                enabled = !busy,
                modifier = Modifier.weight(1f),
                active = carAcCirculation == "out",
                onClick = {
                    val next = if (carAcCirculation == "out") "in" else "out"
                    onCommand("cirSet:$next", {
                        // The later steps use next rather than carAcCirculation, which still holds
                        // the old reported value until the car reports again.
                        onCommand("take:$airPosition", {
                            onCommand("windSet:$windLevelSelected:$next", {
                                onCommand("modeSet:$next:$carAcMode", {
                                    onCommand("temp:${temp}", null)
                                })
                            })
                        })
                    })
                }
            )
        }

        Spacer(Modifier.height(10.dp))

        // 辅助功能 2 列
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            AcWideTile(
                glyph = AcGlyph.Fresh,
                label = "快速除味",
                enabled = !busy,
                modifier = Modifier.weight(1f),
                onClick = { onCommand("deodorize", null) }
            )
            AcWideTile(
                glyph = AcGlyph.Timer,
                label = "定时空调",
                enabled = !busy,
                modifier = Modifier.weight(1f),
                onClick = onOpenScheduledAc
            )
        }

        Spacer(Modifier.height(12.dp))

        // 出风量
        AcSection(label = "风量") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Seven buttons, matching the clamp range applied to the reported level.
                for (level in 1..7) {
                    val active = windLevel == level
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(38.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (active) colors.accent else colors.textPrimary.copy(alpha = 0.045f)
                            )
                            .clickable(enabled = !busy) {
                                // Local state changes before the command is sent, so the highlight
                                // moves on this tap instead of waiting for a report.
                                windLevelSelected = level
                                windAwaitingReport = true
                                // Only the wind level changes; position, circulation, mode and
                                // target temperature are re-sent unchanged in the same nested
                                // order.
                                onCommand("windSet:$level:$carAcCirculation", {
                                    onCommand("take:$airPosition", {
                                        onCommand("modeSet:$carAcCirculation:$carAcMode", {
                                            onCommand("temp:${temp}", null)
                                        })
                                    })
                                })
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "$level",
                            color = if (active) Color.White else if (busy) colors.textSecondary.copy(alpha = 0.45f) else colors.textSecondary,
                            fontSize = 13.sp,
                            fontWeight = if (active) FontWeight.Medium else FontWeight.Normal
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // 当前风量
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                AcIcon(AcGlyph.Airflow, colors.textSecondary, size = 15.dp, strokeWidth = 1.4.dp)
                Spacer(Modifier.width(6.dp))
                // The null case is shown only before any report or tap, as defined by windLevel
                // above.
                Text(
                    text = if (windLevel == null) "车端未上报风量" else "当前 $windLevel 挡",
                    color = colors.textSecondary,
                    fontSize = 11.5.sp
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // 出风方向
        AcSection(label = "出风方向") {
            // The position is set locally first, then take: leads a chain that re-sends wind, mode
            // and temperature with their current values.
            AcAirflowGrid(
                selected = airPosition,
                enabled = !busy,
                onSelect = { position ->
                    airPosition = position
                    onCommand("take:$position", {
                        onCommand("windSet:$windLevelSelected:$carAcCirculation", {
                            onCommand("modeSet:$carAcCirculation:$carAcMode", {
                                onCommand("temp:${temp}", null)
                            })
                        })
                    })
                }
            )
        }

        // A seat row appears when that seat has either heating or ventilation.
        val driverSeatRow = caps.seatHeating.driver || caps.seatVentilation.driver
        val passengerSeatRow = caps.seatHeating.passenger || caps.seatVentilation.passenger

        // 座椅加热 / 通风状态条卡
        if (driverSeatRow || passengerSeatRow || caps.steeringWheelHeating || caps.mirrorHeating) {
            Spacer(Modifier.height(12.dp))
            AcSection(label = "座椅与座舱舒适") {
                // Each callback stores the new level locally, then sends the command name with the
                // level as a suffix, for example driver heat 2 gives "driverSeatHeating_2". The
                // mirror maps any level above 0 to "_on". These local levels are overwritten when
                // the matching reported value changes.
                AcHeatVentGrid(
                    showDriver = driverSeatRow,
                    showPassenger = passengerSeatRow,
                    capabilities = caps,
                    enabled = !busy,
                    driverHeat = seatHeatLevel,
                    onDriverHeat = { seatHeatLevel = it; onCommand("driverSeatHeating_$it", null) },
                    coDriverHeat = copSeatHeatLevel,
                    onPassengerHeat = { copSeatHeatLevel = it; onCommand("passengerSeatHeating_$it", null) },
                    driverVent = seatVentLevel,
                    onDriverVent = { seatVentLevel = it; onCommand("driverSeatVentilation_$it", null) },
                    coDriverVent = copSeatVentLevel,
                    onPassengerVent = { copSeatVentLevel = it; onCommand("passengerSeatVentilation_$it", null) },
                    steerHeat = steerHeatLevel,
                    onSteerHeat = { steerHeatLevel = it; onCommand("steeringWheelHeating_$it", null) },
                    mirrorHeat = mirrorHeatLevel,
                    onMirrorHeat = { mirrorHeatLevel = it; onCommand(if (it > 0) "rearviewMirrorHeating_on" else "rearviewMirrorHeating_off", null) }
                )
            }
        }

        // Leaves blank space below the last section at the end of the scroll.
        Spacer(Modifier.height(120.dp))
    }
}

/** A grouped "panel" section with an optional small label. */
@Composable
private fun AcSection(label: String? = null, spacing: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) {
    // Panel colours come from the composition-local app theme.
    val c = LocalAppColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.panelBg, RoundedCornerShape(18.dp))
            .padding(spacing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With no label, the label and its 12dp gap are both skipped, so content starts right at
        // the panel padding.
        if (label != null) {
            Text(label, color = c.textSecondary, fontSize = 12.sp, letterSpacing = 0.3.sp)
            Spacer(Modifier.height(12.dp))
        }
        content()
    }
}

/** A scene tile: icon + label, accent-tinted background when selected, faint background otherwise. */
@Composable
private fun AcSceneTile(
    glyph: AcGlyph, label: String, enabled: Boolean, modifier: Modifier = Modifier,
    active: Boolean = false, onClick: () -> Unit
) {
    // The tile background and the icon disc both switch on active, while the tint also depends on
    // enabled.
    val c = LocalAppColors.current
    // Disabled is checked first, so a tile that is both active and disabled still shows the
    // faded colour. The icon and the label share this tint.
    val tint = when {
        !enabled -> c.textSecondary.copy(alpha = 0.42f)
        active -> c.accent
        else -> c.textPrimary
    }
    val shape = RoundedCornerShape(16.dp)
    // The caller's modifier comes first, so a weight passed in from the Row sizes the tile before
    // clipping and clicks apply.
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (active) c.accent.copy(alpha = 0.14f) else c.textPrimary.copy(alpha = 0.045f), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 13.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Small disc behind the glyph
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(if (active) c.accent.copy(alpha = 0.16f) else c.panelBg),
            contentAlignment = Alignment.Center
        ) {
            // The glyph is drawn in the same tint as the label.
            AcIcon(glyph, tint, size = 19.dp, strokeWidth = 1.5.dp)
        }
        Spacer(Modifier.height(8.dp))
        // The label is capped at one line so the four tiles in a row keep equal heights.
        Text(label, color = tint, fontSize = 11.5.sp, maxLines = 1)
    }
}
