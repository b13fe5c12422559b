/*
 * Renders the profile tab as one vertically scrolling column: an identity card, a fixed list of
 * navigation rows, an update-check row, a feedback row and a footer. The screen also owns three
 * dialogs. Screen-local state lives in remembered mutable state inside ProfileScreen. Persistent
 * values such as the avatar choice, the custom avatar image, the available update and the
 * dismissed version are read from AppRuntime and written back to it. Avatar changes go from the
 * picker dialog or the system photo picker into runtime and then back into local state, so
 * ProfileAvatar redraws. A tap on the update row calls runtime.checkForUpdate and can open
 * UpdateDialog, whose download action runs runtime.downloadAndInstall and feeds progress and
 * errors back into that same dialog.
 */
package com.garvibex.app.ui

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.AppUpdateInfo
import com.garvibex.app.R
import com.garvibex.app.UpdateCheckResult
import kotlinx.coroutines.launch

/**
 * Vertical gap placed between consecutive rows in the list below, so changing it respaces every
 * ProfileItem at once.
 */
private val ITEM_GAP = 8.dp

/**
 * 底部「我的」页。自上而下：身份区（头像 + 车辆信息 + 退出登录）、功能入口、
 * 检查更新、意见反馈、关于、footer。
 *
 * 子弹窗（头像选择 / 检查更新模式 / 更新公告）由 ProfileScreen 自持。
 */
@Composable
fun ProfileScreen(
    runtime: AppRuntime,
    onLogout: () -> Unit,
    onNavigate: (SettingsPage) -> Unit = {},
) {
    // Coroutines started here are cancelled when ProfileScreen leaves the composition, so an
    // unfinished avatar import, update check, logout or download stops with the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Seeded once from runtime on first composition. Every later change writes both this state and
    // runtime.setAvatarChoiceRaw, so the two stay in step without re-reading runtime.
    var avatarChoiceRaw by remember { mutableStateOf(runtime.avatarChoiceRaw()) }
    // Starts from whatever cachedCustomAvatar returns, possibly null, so the first frame can draw
    // at once. The LaunchedEffect below may then replace this value with a freshly loaded image.
    var customBitmap by remember { mutableStateOf(runtime.cachedCustomAvatar()) }
    var showAvatarPicker by remember { mutableStateOf(false) }

    // 更新检查：可用更新由 runtime.updateInfo 持有；checking=检查中，checkFailed=上次失败。
    val availableUpdate by runtime.updateInfo.collectAsState()
    // checking blocks a second check while one is in flight. checkFailed only changes the row
    // text, turning the row into a retry prompt.
    var checking by remember { mutableStateOf(false) }
    var checkFailed by remember { mutableStateOf(false) }
    // A non-null value is what shows UpdateDialog. Each dialog action closes it by setting this
    // back to null.
    var updateDialogInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    // downloading blocks a second download from starting. downloadProgress and downloadError are
    // cleared before each new dialog or download attempt and are then filled only by
    // downloadAndInstall.
    var downloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf<Float?>(null) }
    var downloadError by remember { mutableStateOf<String?>(null) }
    // Shows UpdateCheckModeDialog; only the frequency chip on the update row sets this to true.
    var showCheckMode by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition. If AvatarStore
    // reports a saved file, the image is loaded through runtime.customAvatar, which covers the
    // case where the cached value was still null.
    LaunchedEffect(Unit) {
        if (AvatarStore.exists(context)) customBitmap = runtime.customAvatar()
    }

    // Receives the system photo picker's result. A null uri means the user backed out, so nothing
    // changes and the avatar dialog stays open.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The image is stored first and the cached bitmap re-read before the choice switches
            // to custom. ProfileAvatar given Custom with a null bitmap would fall back to preset
            // 0.
            scope.launch {
                runtime.setCustomAvatar(uri)
                customBitmap = runtime.cachedCustomAvatar()
                avatarChoiceRaw = AvatarChoice.CUSTOM_RAW
                runtime.setAvatarChoiceRaw(avatarChoiceRaw)
                // The avatar dialog is closed only here, after a successful import, and not when
                // the photo picker is launched.
                showAvatarPicker = false
            }
        }
    }

    // Builds a Material color scheme whose primary color is the app accent, on dark or light
    // defaults chosen by LocalAppColors.isDark. Material components inside therefore pick up the
    // accent.
    val scheme = if (LocalAppColors.current.isDark) {
        darkColorScheme(primary = LocalAppColors.current.accent)
    } else lightColorScheme(primary = LocalAppColors.current.accent)
    MaterialTheme(colorScheme = scheme) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(14.dp))
            Text(
                "我的",
                color = LocalAppColors.current.textPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(14.dp))

            // 头像卡 + 账号
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(LocalAppColors.current.panelBg, RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the avatar only opens the picker dialog; the actual change happens in
                // that dialog's callbacks.
                ProfileAvatar(
                    choice = AvatarChoice.decode(avatarChoiceRaw),
                    bitmap = customBitmap,
                    size = 42.dp,
                    onClick = { showAvatarPicker = true },
                )
                Spacer(Modifier.width(12.dp))
                // The weight lets the name and subtitle take whatever width is left after the
                // avatar and the logout chip, so long text gets an ellipsis rather than pushing
                // the chip off the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        runtime.displayName(),
                        color = LocalAppColors.current.textPrimary,
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(3.dp))
                    // 车型 · VIN 尾号副标题
                    val vehicle = runtime.vehicleModel().takeIf { it.isNotBlank() }
                    // takeLast(6) returns the whole string when the VIN is shorter than six
                    // characters, and an empty string when none is selected. An empty result then
                    // becomes null through takeIf.
                    val vin = runtime.session.selectedVin.takeLast(6).takeIf { it.isNotBlank() }
                    // Example: model "X" with VIN ending "ABC123" gives "X · VIN ABC123". A blank
                    // model gives just "VIN ABC123". When both are missing the result is an empty
                    // string, which the Text below replaces with the placeholder.
                    val sub = listOfNotNull(vehicle, vin?.let { "VIN $it" }).joinToString(" · ")
                    Text(
                        sub.ifEmpty { "暂无车辆信息" },
                        color = LocalAppColors.current.textSecondary,
                        fontSize = 11.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // 退出登录：紧凑内联按钮
                Box(
                    modifier = Modifier
                        .height(32.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(LocalAppColors.current.chipBg)
                        .clickable {
                            // logoutThen receives both runtime and the onLogout callback and runs
                            // in this screen's scope, not on the click thread directly.
                            scope.launch { logoutThen(runtime, onLogout) }
                        }
                        .padding(horizontal = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Logout, contentDescription = null,
                            tint = Color(0xFFFF6B6B), modifier = Modifier.size(15.dp),
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            "退出登录",
                            color = Color(0xFFFF6B6B),
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // Each of these rows only calls onNavigate with its SettingsPage. showDot is false for
            // all of them, so only the update row can show the red dot.
            ProfileItem(R.drawable.ic_settings, "设置", "控车密码、高德 Key、磁贴与车模", false) { onNavigate(SettingsPage.SETTINGS) }
            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_skin, "个性化", "外观模式、四季主题与动态背景", false) { onNavigate(SettingsPage.PERSONALIZATION) }
            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_playbook, "玩法说明", "车模、主题、快捷控车，一页看完", false) { onNavigate(SettingsPage.PLAYBOOK) }
            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_mod_mileage, "行车日志", "近 60 天每次行程的里程、均速与油耗", false) { onNavigate(SettingsPage.TRIP_LOG) }
            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_range_fuel, "加油记录", "每次加油的升数、金额、油价与百公里油耗", false) { onNavigate(SettingsPage.FUEL_BOOK) }
            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_stat_control, "控车日志", "每条指令的下发结果，排查「点了没反应」", false) { onNavigate(SettingsPage.CONTROL_LOG) }
            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_health, "蓄电池电压", "最近 7 天 12V 电压走势，看有没有掉压", false) { onNavigate(SettingsPage.VOLT_CHART) }
            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_grid, "行车记录仪", "连车机热点读录像列表，已下载的也在里面", false) { onNavigate(SettingsPage.RECORDER) }
            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_nav_car, "车辆能力", "这台车到底配了哪些功能，以及判定依据", false) { onNavigate(SettingsPage.VEHICLE_CAPS) }
            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_support, "支持开发者", "完全免费，愿意的话请开发者喝杯咖啡", false) { onNavigate(SettingsPage.SUPPORT) }
            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_opensource, "开源协议与致谢", "基于开源项目二次开发，感谢原作者", false) { onNavigate(SettingsPage.OPEN_SOURCE) }
            Spacer(Modifier.height(ITEM_GAP))

            // 检查更新 + 频率 chip（chip 点击开模式弹窗，不触发行点击）
            val updateDesc = when {
                // Order is priority: an in-flight check beats an earlier failure, which beats a
                // known update. A retry after a failure shows this text because checkFailed is
                // cleared when the retry starts.
                checking -> "正在检查…"
                checkFailed -> "检查失败，点此重试"
                // The safe call is needed because a delegated state property cannot be smart-cast
                // after the null check.
                availableUpdate != null -> "可更新到 v${availableUpdate?.version}"
                else -> "已是最新 v${runtime.currentVersion()}"
            }
            // The red dot follows runtime.updateInfo, not the dialog, so it stays after the dialog
            // is dismissed. The chip has its own clickable, so tapping it opens the frequency
            // dialog without starting a check.
            ProfileItem(R.drawable.ic_system_update, "检查更新", updateDesc, availableUpdate != null, trailing = {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(LocalAppColors.current.chipBg)
                        .clickable { showCheckMode = true }
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                ) {
                    Text(
                        "设置更新频率",
                        color = LocalAppColors.current.accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }) {
                // 主动检查：检查中不重复触发
                if (!checking) {
                    scope.launch {
                        // Clearing checkFailed here switches the row text from the failure message
                        // to the checking message for the whole duration of the call.
                        checking = true
                        checkFailed = false
                        // Any exception or a failed fetch is shown as a retryable failure. Only a
                        // newer version opens the dialog; otherwise the row text falls back to
                        // runtime.updateInfo.
                        runCatching { runtime.checkForUpdate() }
                            .onSuccess { result ->
                                if (result is UpdateCheckResult.Failed) checkFailed = true
                                // Only a Newer result opens the dialog. Progress and error are
                                // reset before the info is set, so a dialog reopened after a
                                // failed download starts with no stale bar or message.
                                if (result is UpdateCheckResult.Newer) {
                                    val info = result.info
                                    downloadProgress = null
                                    downloadError = null
                                    updateDialogInfo = info
                                }
                            }
                            .onFailure { checkFailed = true }
                        // Reached on both success and failure, because runCatching holds the
                        // exception. This keeps the row from staying at "checking" after an error.
                        checking = false
                    }
                }
            }

            Spacer(Modifier.height(ITEM_GAP))
            ProfileItem(R.drawable.ic_feedback, "意见反馈", "两分钟问卷，说说哪里不顺手或还缺什么", false) {
                // openExternal reports false when no app opened the link. Only in that case is the
                // short toast shown.
                if (!runtime.openExternal("https://feedback.example/survey")) {
                    Toast.makeText(context, "没有找到可用的浏览器", Toast.LENGTH_SHORT).show()
                }
            }
            Spacer(Modifier.height(ITEM_GAP))

            ProfileItem(R.drawable.ic_info, "关于", "版本信息、免责声明与隐私条款", false) { onNavigate(SettingsPage.ABOUT) }

            Spacer(Modifier.height(14.dp))
            // Read during composition because composition locals cannot be read inside the click
            // lambda, which is not composable.
            val clipboard = LocalClipboardManager.current
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // 复制 QQ 群号
                        clipboard.setText(AnnotatedString("123456789"))
                        Toast.makeText(context, "已复制群号 123456789", Toast.LENGTH_SHORT).show()
                    }
                    .padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "QQ交流群：123456789",
                    color = LocalAppColors.current.textSecondary.copy(alpha = 0.75f),
                    fontSize = 11.5.sp,
                )
                Spacer(Modifier.width(5.dp))
                Icon(
                    Icons.Filled.ContentCopy,
                    contentDescription = "复制群号",
                    modifier = Modifier.size(12.dp),
                    tint = LocalAppColors.current.textSecondary.copy(alpha = 0.55f),
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                "由开发者个人开发 · 完全免费 · 开源",
                modifier = Modifier.fillMaxWidth(),
                color = LocalAppColors.current.textSecondary.copy(alpha = 0.6f),
                fontSize = 10.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                maxLines = 1,
            )
            Text(
                "仅供车友自用体验，请勿外传、请勿二次分发",
                modifier = Modifier.fillMaxWidth(),
                color = LocalAppColors.current.textSecondary.copy(alpha = 0.45f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                lineHeight = 13.sp,
                maxLines = 1,
            )
            Spacer(Modifier.height(10.dp))

            // Choosing a preset saves it and closes the dialog. Choosing a custom image only
            // launches the photo picker, and the launcher callback above closes the dialog after
            // import. Clearing drops the image, falls back to "preset:0" and keeps the dialog
            // open.
            if (showAvatarPicker) {
                AvatarPickerDialog(
                    current = AvatarChoice.decode(avatarChoiceRaw),
                    bitmap = customBitmap,
                    onPickPreset = { index ->
                        avatarChoiceRaw = AvatarChoice.preset(index)
                        runtime.setAvatarChoiceRaw(avatarChoiceRaw)
                        showAvatarPicker = false
                    },
                    onPickCustom = {
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    onClearCustom = {
                        runtime.clearCustomAvatar()
                        customBitmap = null
                        avatarChoiceRaw = "preset:0"
                        runtime.setAvatarChoiceRaw(avatarChoiceRaw)
                    },
                    onDismiss = { showAvatarPicker = false },
                )
            }
        }

        // The dialog callbacks read updateDialogInfo when clicked, not when composed. The !! uses
        // rely on the dialog being shown only while the value is non-null. The never-again action
        // stores the version through setDismissedVersion before closing.
        if (updateDialogInfo != null) {
            UpdateDialog(
                info = updateDialogInfo!!,
                currentVersion = runtime.currentVersion(),
                onOpenDownload = {
                    val info = updateDialogInfo
                    if (info != null && !downloading) {
                        // Setting downloading synchronously, before launching, makes a second tap
                        // during the same download fail the guard above. Progress and error are
                        // cleared for the new attempt.
                        downloading = true
                        downloadProgress = null
                        downloadError = null
                        scope.launch {
                            // Each progress value from the callback goes straight into state. A
                            // null return means success and closes the dialog. A returned string
                            // is shown as the error and leaves the dialog open for a retry.
                            val error = runtime.downloadAndInstall(info) { downloadProgress = it }
                            downloading = false
                            if (error != null) downloadError = error else updateDialogInfo = null
                        }
                    }
                },
                onOpenGithub = { runtime.openExternal(updateDialogInfo!!.htmlUrl); updateDialogInfo = null },
                onDismiss = { updateDialogInfo = null },
                onNeverAgain = { runtime.setDismissedVersion(updateDialogInfo!!.version); updateDialogInfo = null },
                isDownloading = downloading,
                progress = downloadProgress,
                error = downloadError,
            )
        }

        // Each selection message from the frequency dialog is shown as a short toast, and the
        // dialog closes only through onDismiss.
        if (showCheckMode) {
            UpdateCheckModeDialog(
                runtime = runtime,
                onDismiss = { showCheckMode = false },
                onSelected = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
            )
        }
    }
}

/** 「我的」页通用行：左 icon + 双行文字 + 可选 trailing + 右 arrow。 */
@Composable
fun ProfileItem(
    icon: Int,
    title: String,
    desc: String,
    showDot: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Loads the drawable for the given resource id, so icon must be a valid drawable resource.
    val infoIcon: Painter = painterResource(icon)
    // clip comes before clickable so the ripple is confined to the rounded shape, and background
    // is given the same shape so the fill matches it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LocalAppColors.current.panelBg, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 15.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(infoIcon, contentDescription = null, tint = LocalAppColors.current.textPrimary, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the remaining width, so the trailing content and
        // arrow keep their natural size and a long description gets an ellipsis.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = LocalAppColors.current.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                // The red dot sits right after the title, inside the title row, so it moves with
                // the title's width.
                if (showDot) {
                    Spacer(Modifier.width(6.dp))
                    Box(Modifier.size(7.dp).background(Color(0xFFFF3B30), CircleShape))
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(desc, color = LocalAppColors.current.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(6.dp))
        // The extra spacer is added only when trailing content exists, so rows without it keep a
        // single 6 dp gap before the arrow.
        if (trailing != null) {
            trailing()
            Spacer(Modifier.width(6.dp))
        }
        Icon(
            Icons.Filled.KeyboardArrowRight, contentDescription = null,
            tint = LocalAppColors.current.textSecondary, modifier = Modifier.size(17.dp),
        )
    }
}

/**
 * Draws a circular avatar of the given size with a camera badge at its bottom-right corner. The
 * custom bitmap is shown only when the choice is Custom and a bitmap exists; otherwise a preset
 * drawable from AvatarCatalog is shown.
 */
@Composable
private fun ProfileAvatar(
    choice: AvatarChoice,
    bitmap: Bitmap?,
    size: Dp,
    onClick: () -> Unit,
) {
    // Any non-Custom choice ignores a passed bitmap, so a stale image never shows after switching
    // to a preset.
    val bitmapToShow = if (choice is AvatarChoice.Custom) bitmap else null
    // Only the inner box is clipped and clickable. The outer box stays unclipped so the badge can
    // sit over the avatar's corner.
    Box(modifier = Modifier.size(size), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmapToShow != null) {
                Image(
                    bitmap = bitmapToShow.asImageBitmap(),
                    contentDescription = "头像，点击更换",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Any choice that is not a Preset falls back to index 0. For example, Custom with
                // a null bitmap shows the same image as preset 0.
                val idx = (choice as? AvatarChoice.Preset)?.index ?: 0
                val painter: Painter = painterResource(AvatarCatalog.drawableAt(idx))
                Image(
                    painter = painter,
                    contentDescription = "头像，点击更换",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // 右下角相机角标，提示「可点换」
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(size * 0.30f)
                .clip(CircleShape)
                .background(LocalAppColors.current.chipBg),
            contentAlignment = Alignment.Center,
        ) {
            // The badge and its icon scale with size. With the 42 dp avatar used above, the badge
            // is 12.6 dp wide and the icon 7.14 dp.
            Icon(
                Icons.Filled.PhotoCamera,
                null,
                tint = LocalAppColors.current.textSecondary,
                modifier = Modifier.size(size * 0.17f),
            )
        }
    }
}
