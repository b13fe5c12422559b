/*
 * Builds the Bluetooth key settings screen from a BleKeyHost. It shows a status card, the
 * passive-unlock switches with distance presets, pairing and scan controls, background keep-alive
 * and battery-optimization controls, and a compatibility note. Every action that needs
 * nearby-device permissions goes through ensurePermissions. If permissions are already held, the
 * action runs at once; otherwise it is parked in pending and the system request is launched, and
 * the launcher callback runs it only when every permission comes back granted. Configuration edits
 * send a modified copy of the desired configuration to host.applyConfiguration, and they are
 * refused with a notice while a write is in flight or the master switch is off.
 */
package com.garvibex.app.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.garvibex.app.R
import com.garvibex.app.bluetooth.BatteryOptimizationHelper
import com.garvibex.app.bluetooth.BleCalibration
import com.garvibex.app.bluetooth.BleConnectionPhase
import com.garvibex.app.bluetooth.BleKeyService
import com.garvibex.app.bluetooth.BlePassiveConfiguration
import com.garvibex.app.bluetooth.BlePermissionPolicy
import com.garvibex.app.ui.theme.StatusGood

/** 「我的」→「蓝牙钥匙」：无感解锁配置、车辆配对、后台保活 */
@Composable
fun BluetoothKeyScreen(host: BleKeyHost, onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // conn and key are read from host on each composition; key may be null, so every later use
    // goes through safe calls with a fallback value.
    val conn = host.connection
    val key = host.key

    // 权限请求后执行“待办动作”；拒绝则只提示，不执行
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The callback clears pending before acting so a stored action can never run on a later,
    // unrelated result. It then refreshes host so hasPermissions and the related flags reflect the
    // new grant. The action runs only if all values are true; an empty result map also counts as
    // all granted, because all() on an empty collection is true.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val action = pending.value
        pending.value = null
        host.refreshEnvironment()
        if (result.values.all { it }) {
            action?.invoke()
        } else {
            host.notice = "未授予附近设备权限，无法搜索车辆"
        }
    }
    // Remembered and keyed on host and the launcher so the lambda is rebuilt when either changes.
    // When host.hasPermissions is already true, the action runs synchronously with no dialog;
    // otherwise the permission list comes from BlePermissionPolicy for the running SDK level.
    val ensurePermissions: (() -> Unit) -> Unit = remember(host, permissionLauncher) {
        { action ->
            if (host.hasPermissions) {
                action()
            } else {
                pending.value = action
                permissionLauncher.launch(
                    BlePermissionPolicy.requiredPermissions(Build.VERSION.SDK_INT).toTypedArray()
                )
            }
        }
    }
    // statusBarsPadding sits before verticalScroll, so the status-bar inset stays outside the
    // scrolling area; the horizontal padding after it applies to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar("蓝牙钥匙", onBack)
        Spacer(Modifier.height(14.dp))

        StatusCard(host = host)
        Spacer(Modifier.height(14.dp))

        // ===== 无感解锁 =====
        val configWriting = conn.isWritingConfiguration
        SettingsSection("无感解锁", "开启后靠蓝牙感应，走到车边自动解锁") {
            SettingsCard {
                // True only when key, desired and its enabled flag are all present and true; a
                // null key shows the switch as off.
                val enabled = key?.desired?.enabled == true
                // Branch order decides the text. Unbound wins first, and a pending change with no
                // link is checked before the general pending case. For example, bound with pending
                // = true and linked = false gives the "saved, syncs after connecting" hint, not
                // the "sent, waiting for the car" one.
                val hint = when {
                    !host.bound -> "还没有配对车辆，先在下面完成配对"
                    key?.pending == true && !host.linked -> "设置已保存，连上车辆后自动同步"
                    key?.pending == true -> "设置已下发，等待车辆确认"
                    key?.desired?.enabled == true -> "已开启，后台保持连接中"
                    else -> "已关闭，仅保留配对记录"
                }
                // While unbound, the tap only sets a notice and a toast and host is never called.
                // Otherwise the toggle waits for permissions, so a denied request leaves the
                // enabled state unchanged.
                SwitchRow("蓝牙钥匙", hint, enabled, onCheckedChange = { nextEnabled ->
                    if (!host.bound) {
                        val message = "请先配对车辆"
                        host.notice = message
                        toast(context, message)
                    } else {
                        ensurePermissions { host.toggleEnabled(nextEnabled) }
                    }
                })
                if (host.bound) {
                    // With no key or no desired configuration, the switches render a default
                    // BlePassiveConfiguration rather than hiding.
                    val desired = key?.desired ?: BlePassiveConfiguration()
                    // Each sub-control checks this value in its own change handler, since the
                    // switches themselves stay tappable.
                    val configurable = desired.enabled && !configWriting
                    Spacer(Modifier.height(16.dp))
                    // When a write is in flight, its message is shown even if the master switch is
                    // also off.
                    val blockedNotice = {
                        val message = if (configWriting) "正在同步上一次修改，请稍候" else "先打开蓝牙钥匙总开关"
                        host.notice = message
                        toast(context, message)
                    }
                    // Each change sends a full copy of desired with one field replaced, so the
                    // other fields keep their current desired values.
                    SwitchRow(
                        title = "靠近自动解锁",
                        subtitle = "带着手机走到车边，门把手自动弹出",
                        checked = desired.autoUnlock,
                        onCheckedChange = { next ->
                            if (configurable) host.applyConfiguration(desired.copy(autoUnlock = next))
                            else blockedNotice()
                        },
                    )
                    Spacer(Modifier.height(16.dp))
                    SwitchRow(
                        title = "离开自动落锁",
                        subtitle = "走远后自动上锁，不会忘了锁车",
                        checked = desired.autoLock,
                        onCheckedChange = { next ->
                            if (configurable) host.applyConfiguration(desired.copy(autoLock = next))
                            else blockedNotice()
                        },
                    )
                    // The button row appears only when supportsButton accepts the device's
                    // protocol version or the selected car type; a missing device gives a null
                    // version.
                    if (supportsButton(key?.device?.protocolMinor, host.runtime.session.selectedCarType)) {
                        Spacer(Modifier.height(16.dp))
                        SwitchRow(
                            title = "车外按键解锁",
                            subtitle = "靠近时按门把手按键即可解锁",
                            checked = desired.buttonEnabled,
                            onCheckedChange = { next ->
                                if (configurable) host.applyConfiguration(desired.copy(buttonEnabled = next))
                                else blockedNotice()
                            },
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                    // isC1x uses the same case-insensitive "C16"/"C10" substring test as
                    // supportsButton, and a null car type yields false. The picker only dims when
                    // disabled and still calls onPick, so configurable is checked again here.
                    CalibrationPicker(
                        current = desired.calibration,
                        isC1x = (host.runtime.session.selectedCarType ?: "")
                            .uppercase().let { it.contains("C16") || it.contains("C10") },
                        enabled = configurable,
                        onPick = { picked ->
                            if (configurable) host.applyConfiguration(desired.copy(calibration = picked))
                            else blockedNotice()
                        },
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))

        // ===== 车辆配对 =====
        SettingsSection("车辆配对", "首次使用需要与车辆配对一次") {
            SettingsCard {
                if (host.bound) {
                    val device = key?.device
                    // A null or blank device name falls back to a fixed label.
                    Text(device?.name?.takeIf { it.isNotBlank() } ?: "已配对车辆",
                        color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(3.dp))
                    // A dash is shown when no device record exists, instead of a signal value.
                    val rssiText = device?.let { "${it.rssi} dBm" } ?: "—"
                    Text("信号 $rssiText · ${conn.phaseLabel}",
                        color = colors.textSecondary, fontSize = 11.sp)
                    conn.detailMessage?.let { line ->
                        Spacer(Modifier.height(3.dp))
                        Text(line, color = colors.textSecondary, fontSize = 11.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        // Disabled while the connection is busy or the background key is running,
                        // so this button and the one beside it are never enabled at the same time.
                        // On tap, any scan is cancelled before reconnecting, and both calls wait
                        // for permissions.
                        OutlineAction(
                            text = if (conn.isBusy) "连接中…" else "重新连接",
                            modifier = Modifier.weight(1f),
                            enabled = !conn.isBusy && !host.backgroundRunning,
                            onClick = { ensurePermissions { host.cancelScan(); host.reconnect() } },
                        )
                        OutlineAction(
                            text = "关闭后台钥匙",
                            modifier = Modifier.weight(1f),
                            enabled = host.backgroundRunning,
                            onClick = { host.stopBackground() },
                        )
                    }
                } else {
                    Text(
                        text = when {
                            host.syncing -> "正在同步钥匙材料…"
                            !host.certificateReady -> "钥匙材料未就绪"
                            conn.phase == BleConnectionPhase.SCANNING -> "正在搜索附近的车辆…"
                            else -> "把手机靠近车辆，然后开始搜索"
                        },
                        color = colors.textPrimary, fontSize = 13.sp, lineHeight = 19.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text("配对过程约 10 秒，需要在车旁、手机蓝牙已开启。",
                        color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        // When the certificate is not ready, this tap starts a certificate sync
                        // rather than a scan. Disabled during sync or any busy connection phase.
                        FilledAction(
                            text = when {
                                host.syncing -> "同步中…"
                                conn.phase == BleConnectionPhase.SCANNING -> "搜索中…"
                                else -> "搜索附近车辆"
                            },
                            enabled = !host.syncing && !conn.isBusy,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                ensurePermissions {
                                    if (!host.certificateReady) host.syncCertificate() else host.startScan()
                                }
                            },
                        )
                        // The stop button exists only during a scan, and cancelScan is not gated
                        // on permissions.
                        if (conn.phase == BleConnectionPhase.SCANNING) {
                            OutlineAction("停止", Modifier.width(96.dp), onClick = { host.cancelScan() })
                        }
                    }
                }
                // 扫描结果：点某台手动配对
                if (conn.devices.isNotEmpty() && !host.bound) {
                    Spacer(Modifier.height(14.dp))
                    conn.devices.forEach { nearby ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .clickable(enabled = !conn.isBusy) { host.connect(nearby) }
                                .padding(horizontal = 4.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(painterResource(R.drawable.ic_phosphor_key), null,
                                Modifier.size(18.dp), tint = colors.accent)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                // Unnamed or blank-named results get a fixed fallback label.
                                Text(nearby.name?.takeIf { it.isNotBlank() } ?: "吉利车辆",
                                    color = colors.textPrimary, fontSize = 13.sp)
                                Text("信号 ${nearby.rssi} dBm",
                                    color = colors.textSecondary, fontSize = 10.5.sp)
                            }
                            Text("配对", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))

        SettingsCard(title = "后台保活") {
            Text(
                "开启后会在通知栏保留一条「蓝牙钥匙」常驻通知，用于维持与车辆的蓝牙连接。" +
                    "关掉这条通知不影响解锁，但系统可能更快回收连接。",
                color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text("打开通知设置",
                color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable { BleKeyService.openNotificationSettings(host.context) })
            Spacer(Modifier.height(12.dp))
            // 电池优化白名单：省电模式下后台 App 会被限制蓝牙，
            // 申请加入白名单后后台连接才不会被系统掐断。
            val ignoringState = remember { mutableStateOf(BatteryOptimizationHelper.isIgnoringBatteryOptimizations(host.context)) }
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                ignoringState.value = BatteryOptimizationHelper.isIgnoringBatteryOptimizations(host.context)
            }
            val ignoring = ignoringState.value
            Text(
                if (ignoring) "已加入电池优化白名单，后台连接不会被系统掐断。"
                else "省电模式下系统会限制后台蓝牙，点这里把图个吉利加入电池优化白名单。",
                color = if (ignoring) colors.textSecondary else colors.accent,
                fontSize = 11.sp, lineHeight = 16.sp,
                modifier = Modifier.clickable(enabled = !ignoring) {
                    BatteryOptimizationHelper.requestIgnoreBatteryOptimization(host.context)
                },
            )
        }
        Spacer(Modifier.height(18.dp))

        SettingsCard(title = "兼容性说明") {
            Text(
                "并非所有吉利车型都带蓝牙钥匙所需的硬件，目前这套实现适配程度一般，" +
                    "不同车型表现可能不一样。建议优先使用官方 App 的蓝牙钥匙，本入口只作为补充；" +
                    "使用前请自行测试靠近解锁与离车落锁是否正常。\n" +
                    "遇到问题可在「我的 → 意见反馈」提交，我会尽量修。",
                color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
            )
        }
        Spacer(Modifier.height(24.dp))
        // The final spacer takes the navigation-bar inset, so the last card can scroll clear of
        // the navigation bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}

// ───────────────────────── 状态卡 ─────────────────────────

@Composable
private fun StatusCard(host: BleKeyHost) {
    // Every BleKeyStatus value maps to a colour and a title. STANDBY's title also depends on
    // host.bound, so a standby host without a pairing reads the same as UNBOUND.
    val colors = LocalAppColors.current
    val status = host.status
    val statusColor = when (status) {
        BleKeyStatus.ACTIVE -> StatusGood
        BleKeyStatus.STANDBY -> colors.accent
        BleKeyStatus.UNBOUND, BleKeyStatus.UNAVAILABLE -> colors.textSecondary
    }
    val statusTitle = when (status) {
        BleKeyStatus.ACTIVE -> "蓝牙钥匙已就绪"
        BleKeyStatus.STANDBY -> if (host.bound) "蓝牙钥匙未连接" else "尚未配对"
        BleKeyStatus.UNBOUND -> "尚未配对"
        BleKeyStatus.UNAVAILABLE -> "蓝牙不可用"
    }
    val detailMessage = host.connection.detailMessage
    // A missing permission overrides everything. Otherwise the connection's detailMessage wins
    // when present, and only when it is null is a fixed text chosen from status and bound.
    val statusDetail = when {
        !host.hasPermissions -> "没有「附近设备」权限，点下面的按钮授权后即可搜索车辆"
        detailMessage == null -> when (status) {
            BleKeyStatus.ACTIVE -> "车端已认证，靠近即可解锁"
            else -> if (host.bound) "后台待命，进入感应范围会自动连接" else "首次使用需要与车辆配对一次"
        }
        else -> detailMessage
    }
    SettingsCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tinted circle uses 0.2 alpha in dark theme and 0.12 in light theme over the
            // status colour.
            Box(
                modifier = Modifier.size(46.dp).clip(CircleShape)
                    .background(statusColor.copy(alpha = if (colors.isDark) 0.2f else 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_phosphor_key), null,
                    Modifier.size(22.dp), tint = statusColor)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(statusTitle, color = colors.textPrimary, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text(statusDetail, color = colors.textSecondary, fontSize = 11.5.sp, lineHeight = 16.sp)
            }
            // The spinner appears only while host is syncing the certificate material.
            if (host.syncing) {
                CircularProgressIndicator(Modifier.size(16.dp),
                    color = colors.accent, strokeWidth = 1.8.dp)
            }
        }
        // Shows host.notice, the same field written by the screen's blocked actions and by the
        // permission callback on denial.
        host.notice?.let { message ->
            Spacer(Modifier.height(12.dp))
            Text(message, color = colors.textSecondary, fontSize = 11.5.sp, lineHeight = 16.sp)
        }
    }
}

// ───────────────────────── 解锁校准选择 ─────────────────────────

/** 感应距离：按预设档位选择校准值，isC1x 决定各档的取值。 */
@Composable
private fun CalibrationPicker(
    current: BleCalibration,
    isC1x: Boolean,
    enabled: Boolean,
    onPick: (BleCalibration) -> Unit,
) {
    // Draws one equal-width tile per CalibrationPreset entry. getPresetCalibration turns a preset
    // and isC1x into a value, and a tile is selected when that value equals current. If current
    // matches no preset, no tile is highlighted; if two presets map to the same value, both are.
    val colors = LocalAppColors.current
    Text("感应距离", color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(3.dp))
    Text("决定离车多远开始解锁、走多远落锁。改了之后需要车端确认才生效。",
        color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp)
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        CalibrationPreset.entries.forEach { preset ->
            val value = getPresetCalibration(preset, isC1x)
            val selected = value == current
            Column(
                modifier = Modifier.weight(1f).height(56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) colors.accent.copy(alpha = 0.12f) else colors.iconBg)
                    .border(
                        width = if (selected) 1.5.dp else 0.dp,
                        color = if (selected) colors.accent else Color.Transparent,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .clickable { onPick(value) }
                    .alpha(if (enabled) 1f else 0.55f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(preset.label,
                    color = if (selected) colors.accent else colors.textPrimary,
                    fontSize = 12.5.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1)
            }
        }
    }
}

// ───────────────────────── 小控件 ─────────────────────────

@Composable
private fun FilledAction(text: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // When disabled, the accent fill drops to 35% alpha and clicks are ignored; the text stays
    // white either way.
    val colors = LocalAppColors.current
    Box(
        modifier = modifier.height(44.dp).clip(RoundedCornerShape(14.dp))
            .background(if (enabled) colors.accent else colors.accent.copy(alpha = 0.35f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun OutlineAction(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The border is always drawn; only the text colour fades (secondary at half alpha) when
    // disabled, and clicks are ignored.
    val colors = LocalAppColors.current
    Box(
        modifier = modifier.height(44.dp).clip(RoundedCornerShape(14.dp))
            .border(1.dp, colors.border, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) colors.textPrimary else colors.textSecondary.copy(alpha = 0.5f), fontSize = 13.sp)
    }
}

/**
 * Returns true when protocolMinor is at least 9, with null counted as 0. Otherwise it falls back
 * to a case-insensitive check of the car type for "C16" or "C10". For example, null with "c10x"
 * gives true, and 8 with null gives false.
 */
private fun supportsButton(protocolMinor: Int?, carType: String?): Boolean {
    if ((protocolMinor ?: 0) >= 9) return true
    val upper = (carType ?: "").uppercase()
    return upper.contains("C16") || upper.contains("C10")
}
