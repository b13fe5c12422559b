/*
 * Builds the settings page as a scrolling column of grouped cards whose rows read preferences from
 * runtime and write them back through its setters, with modal dialogs layered on top and opened by
 * local flags. The message state is a one-shot toast channel: rows, dialogs and coroutines write
 * text into it, and an effect keyed on that text shows it and then clears it. While confirmPage is
 * true, the composable shows ConfirmSettingsScreen in place of the page and returns early, so
 * neither the back handler nor any dialog is composed. A true pinOnEntry opens the PIN dialog as
 * soon as the page appears.
 */
package com.garvibex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.LauncherIcon
import com.garvibex.app.tiles.QuickTiles
import kotlinx.coroutines.launch

/**
 * 「我的 → 设置」：控车密码、控车二次确认、高德 Key、百度语音 Key、快捷控制确认、桌面小组件、控制中心磁贴、
 * 记录页开关、零记备份与找回、首页图标与桌面图标、更新频率，以及车模外观入口。
 * [pinOnEntry] 为 true 时一进来就弹控车密码输入（通知栏「去设置控车密码」跳转）。
 */
@Composable
fun SettingsScreen(
    runtime: AppRuntime,
    onBack: () -> Unit,
    pinOnEntry: Boolean,
    onPinConsumed: () -> Unit,
    onOpenCarAppearance: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means nothing to show. Clearing it after each toast lets the same text fire
    // again later, because the effect restarts only when the key changes.
    val message = remember { mutableStateOf("") }
    // These stay as MutableState objects, not delegates, because they are handed to InputDialog
    // and to the PIN check coroutine, which write them.
    val showPin = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    var showAmap by remember { mutableStateOf(false) }
    val showAsrKey = remember { mutableStateOf(false) }
    var showCheckMode by remember { mutableStateOf(false) }
    var confirmPage by remember { mutableStateOf(false) }
    // Read once on first composition. It is a plain call, not observed state, so the switch
    // updates this copy itself to redraw the row.
    var biometricConfirm by remember { mutableStateOf(runtime.biometricConfirmEnabled()) }
    // These are delegated to runtime's state holders, so a change made through the matching setter
    // recomposes the rows that read them.
    val journal by runtime.journalEnabled
    val bleIcon by runtime.bleIconVisible
    val tipIcon by runtime.tipIconVisible
    val iconSwitcher by runtime.iconSwitcherVisible
    val launcherIcon by runtime.launcherIcon

    // The effect is keyed on pinOnEntry, so it runs again only when the flag changes.
    // onPinConsumed is called right after the dialog is opened so the caller knows the request has
    // been handled.
    LaunchedEffect(pinOnEntry) {
        if (pinOnEntry) {
            showPin.value = true
            onPinConsumed()
        }
    }
    LaunchedEffect(message.value) {
        if (message.value.isNotEmpty()) { toast(context, message.value); message.value = "" }
    }

    // Everything remembered above is declared before this return, so the dialog flags and the
    // message survive the detour to the confirm page and back.
    if (confirmPage) {
        ConfirmSettingsScreen(onBack = { confirmPage = false })
        return
    }
    // This is only registered while the main page shows. On the confirm page, back is handled by
    // that screen's own onBack.
    BackHandler(onBack = onBack)

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp).navigationBarsPadding(),
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar("设置", onBack)
        Spacer(Modifier.height(14.dp))

        SettingsSection("控车") {
            SettingsCard {
                // The PIN is cleared before the dialog opens, so an earlier entry never shows up
                // again.
                ClickRow("控车密码", "远程控车前校验的 4 位密码，只存本机") { pin.value = ""; showPin.value = true }
                // Runtime is written first, then the local mirror, so the switch and the stored
                // value change together.
                SwitchRow("控车二次确认", "首页快捷控制先弹窗确认，再下发", biometricConfirm) {
                    runtime.setBiometricConfirmEnabled(it); biometricConfirm = it
                }
                ClickRow("快捷控制再点一次", "小组件和控制中心的动作先提示、再点才下发") { confirmPage = true }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsSection("服务 Key") {
            SettingsCard {
                // Both subtitles are re-read from runtime on each recomposition, so closing a key
                // dialog updates them.
                ClickRow("高德 Web Key", if (runtime.hasAmapKey()) "已配置" else "未配置：地址、地图与搜索不可用") { showAmap = true }
                ClickRow("百度语音 Key", if (runtime.hasCustomBaiduAsr()) "已配置自己的 Key" else "用于长按灵感球说话记账") { showAsrKey.value = true }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsSection("桌面小组件") { SettingsCard { WidgetSettingsGroup() } }
        Spacer(Modifier.height(18.dp))
        SettingsSection("控制中心磁贴", "添加后下拉控制中心点一下就能控车") {
            SettingsCard {
                // Each tile's added flag is remembered per spec.id and seeded from
                // QuickTiles.isAdded. The requestAdd callback queries it again, so the subtitle
                // reflects the system's answer rather than assuming success.
                QuickTiles.ALL.forEach { spec ->
                    var added by remember(spec.id) { mutableStateOf(QuickTiles.isAdded(context, spec)) }
                    ClickRow(spec.title, if (added) "已在控制中心" else "点此添加到控制中心", iconRes = spec.iconRes) {
                        QuickTiles.requestAdd(context, spec) { added = QuickTiles.isAdded(context, spec) }
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsSection("显示") {
            SettingsCard {
                SwitchRow("用车记录", "底部显示「记录」页", journal) { runtime.setJournalEnabled(it) }
                SwitchRow("首页蓝牙钥匙图标", null, bleIcon) { runtime.setBleIconVisible(it) }
                SwitchRow("首页玩法提示图标", null, tipIcon) { runtime.setTipIconVisible(it) }
                SwitchRow("首页桌面图标切换入口", null, iconSwitcher) { runtime.setIconSwitcherVisible(it) }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsSection("零记") {
            SettingsCard {
                // The backup and safety rows report results only through the shared message, which
                // becomes a toast.
                JournalBackupRows(runtime) { message.value = it }
                JournalSafetyRows(runtime) { message.value = it }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsSection("桌面图标", "切换后桌面图标稍等片刻才会刷新") {
            SettingsCard {
                // A style row is marked when it equals the observed launcherIcon. A false return
                // from setLauncherIcon is the only failure signal, and it is turned into a toast.
                LauncherIcon.allStyles().forEach { style ->
                    SettingOptionRow(LauncherIcon.displayName(style), LauncherIcon.desc(style), style == launcherIcon) {
                        if (!runtime.setLauncherIcon(style)) message.value = "切换失败，请稍后再试"
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsSection("其他") {
            SettingsCard {
                ClickRow("更新频率", runtime.updateCheckMode().label) { showCheckMode = true }
                ClickRow("车模外观", "自定义车模、车漆与车牌", onClick = onOpenCarAppearance)
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // Saving does not close the PIN dialog here. The coroutine receives pin, message and showPin,
    // so it can report the result and close the dialog itself.
    if (showPin.value) {
        InputDialog("控车密码", pin, numeric = true, onDismiss = { showPin.value = false }) {
            scope.launch { verifyPinAndNotify(runtime, pin, message, showPin, context) }
        }
    }
    if (showAmap) {
        // This is remembered inside the if, so it is forgotten when the dialog closes and
        // re-seeded from runtime.amapKey() the next time it opens.
        val key = remember { mutableStateOf(runtime.amapKey()) }
        InputDialog("高德 Web Key", key, onDismiss = { showAmap = false }) {
            runtime.setAmapKey(key.value)
            message.value = "高德 Key 已保存"
            showAmap = false
        }
    }
    // AsrKeyDialog closes itself by writing showAsrKey.
    if (showAsrKey.value) AsrKeyDialog(runtime, message, showAsrKey)
    if (showCheckMode) {
        // The dialog's onSelected text is routed into message and shown as a toast.
        UpdateCheckModeDialog(runtime = runtime, onDismiss = { showCheckMode = false }, onSelected = { message.value = it })
    }
}

/** 百度语音 API Key / Secret Key：先向百度校验，通过才保存。 */
@Composable
private fun AsrKeyDialog(runtime: AppRuntime, message: MutableState<String>, showAsrKey: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    // Read once when the dialog enters composition. With no stored keys, both fields start empty.
    val keys = remember { runtime.baiduAsrKeys() }
    val apiInput = remember { mutableStateOf(keys?.first.orEmpty()) }
    val secretInput = remember { mutableStateOf(keys?.second.orEmpty()) }
    // While checking is true, the confirm button is disabled, so a second validation cannot be
    // launched on top of a running one.
    val checking = remember { mutableStateOf(false) }
    // Cleared at the start of every attempt, so only the latest failure text shows under the
    // fields.
    val failure = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { showAsrKey.value = false },
        title = { Text("百度语音 Key") },
        text = {
            Column {
                OutlinedTextField(apiInput.value, { apiInput.value = it }, label = { Text("API Key") }, singleLine = true)
                OutlinedTextField(secretInput.value, { secretInput.value = it }, label = { Text("Secret Key") }, singleLine = true)
                if (failure.value.isNotEmpty()) Text(failure.value, color = LocalAppColors.current.textSecondary, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(enabled = !checking.value, onClick = {
                checking.value = true
                failure.value = ""
                scope.launch { checkBaiduAsrCredentials(runtime, apiInput, secretInput, checking, message, showAsrKey, failure) }
            }) { Text(if (checking.value) "校验中…" else "校验并保存") }
        },
        dismissButton = { TextButton(onClick = { showAsrKey.value = false }) { Text("取消") } },
    )
}

/** 单行输入弹窗。 */
@Composable
private fun InputDialog(
    title: String,
    value: MutableState<String>,
    numeric: Boolean = false,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    // Every edit is trimmed before it is stored, so leading and trailing spaces never reach
    // onSave. With numeric set, the field uses a number-password keyboard and masks the digits.
    // onSave does not dismiss the dialog, so each caller closes it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value.value, { value.value = it.trim() }, singleLine = true,
                keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.NumberPassword) else KeyboardOptions.Default,
                visualTransformation = if (numeric) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            )
        },
        confirmButton = { TextButton(onClick = onSave) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
