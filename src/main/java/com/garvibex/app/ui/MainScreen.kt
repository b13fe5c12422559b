/*
 * Builds the app's main screen: bottom tabs (home, journal, profile) with a stack of settings
 * pages that replaces the whole tab UI while any page is open. Theme state (appearance, light and
 * dark theme ids) is read from runtime once, then kept in local state and written back through the
 * runtime setters on every change, so the screen and storage stay in step. Navigation requests
 * from AppNavRequest, foreground and pause signals from ForegroundSignal, and a launch-time update
 * check all feed local state here. While the tab UI is shown, that state drives the themed weather
 * scene, the liquid bottom bar, the relogin dialog and the update dialog or mini bar.
 */
package com.garvibex.app.ui

import android.os.Build
import android.graphics.Matrix
import android.graphics.RadialGradient
import android.graphics.Shader
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.input.pointer.pointerInput
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.garvibex.app.AppUpdateInfo
import com.garvibex.app.R
import com.garvibex.app.UpdateCheckResult
import com.garvibex.app.ui.liquid.LiquidBottomTab
import com.garvibex.app.ui.liquid.LiquidBottomTabs
import kotlinx.coroutines.launch

const val SHOW_DEV_ENTRIES = true
/**
 * Gates the launch-time update check, the update dialog and the update mini bar; when false, none
 * of them appear.
 */
const val SHOW_UPDATE_CHECK = true

/**
 * Height of the header content above the car artwork; added to half of CAR_ARTWORK_HEIGHT and the
 * status bar height to place the veil centre, e.g. 176dp + 100dp = 276dp below the status bar.
 */
private val HEADER_VEIL_CONTENT_HEIGHT = 176.dp
internal val CAR_ARTWORK_HEIGHT = 200.dp
// 垂直半径；水平半径为其 HEADER_VEIL_RADIUS_X_RATIO 倍。
private val HEADER_VEIL_RADIUS_Y = 320.dp
/**
 * With the 320dp vertical radius this gives a 496dp horizontal radius.
 */
private val HEADER_VEIL_RADIUS_X_RATIO = 1.55f

/**
 * 径向分层羽化的柔顶色停点（position, alphaFactor，基于背景 gradient.first()）。
 */
private val HEADER_VEIL_STOPS = arrayOf(
    0.00f to 0.00f,
    0.15f to 0.04f,
    0.28f to 0.16f,
    0.40f to 0.36f,
    0.52f to 0.55f,
    0.66f to 0.68f,
    0.80f to 0.75f,
    0.92f to 0.78f,
    1.00f to 0.78f,
)

/**
 * 主界面：底部标签页（首页 / 记录 / 我的）以及叠在其上的设置页栈。
 */
@Composable
fun MainScreen(runtime: AppRuntime, onLogout: () -> Unit) {
    // Holds a tab id (0 home, 1 journal, 2 profile), not a position in the bar; `tabs` maps bar
    // positions to ids.
    var tab by remember { mutableIntStateOf(0) }

    // 记录页关闭时只保留首页和我的。
    val journal by runtime.journalEnabled
    // With the journal off, bar position 1 maps to id 2, so positions and ids must never be mixed.
    val tabs = remember(journal) { if (journal) listOf(0, 1, 2) else listOf(0, 2) }
    // Without this, tab would stay 1 after the journal is turned off: JournalScreen would still
    // render, while the bar highlights position 0 because indexOf(1) is -1 and is coerced to 0.
    LaunchedEffect(journal) {
        if (!journal && tab == 1) tab = 0
    }

    // The settings page on screen; null means the tab UI is shown.
    var settings by remember { mutableStateOf<SettingsPage?>(null) }
    // Pages beneath the current one; the current page itself is never in this list.
    val settingsStack = remember { mutableStateListOf<SettingsPage>() }

    // 打开设置页：已在栈中的页面会把栈退回到该页，否则把当前页压栈。
    fun openSettings(page: SettingsPage) {
        val active = settings
        if (active == null) {
            settings = page
        } else if (active != page) {
            // Example: with stack [SETTINGS] and CAR_APPEARANCE current, opening SETTINGS finds
            // index 0, clears the stack and shows SETTINGS, so no page appears twice. Opening the
            // page already shown does nothing.
            val existing = settingsStack.indexOf(page)
            if (existing >= 0) {
                while (settingsStack.size > existing) settingsStack.removeAt(settingsStack.lastIndex)
                settings = page
            } else {
                settingsStack.add(active)
                settings = page
            }
        }
    }

    fun closeSettings() {
        // An empty stack yields null, which closes settings and returns to the tabs.
        settings = settingsStack.removeLastOrNull()
    }

    // Passed to SettingsScreen on the next open and cleared through its onPinConsumed callback.
    var pinOnEntry by remember { mutableStateOf(false) }

    var showRelogin by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val appCtx = context.applicationContext
    val pendingTarget by AppNavRequest.target.collectAsState()
    LaunchedEffect(pendingTarget) {
        val target = pendingTarget ?: return@LaunchedEffect
        // The request is consumed before it is handled, so the same target is not processed again;
        // any target that is not listed is consumed and ignored.
        AppNavRequest.consume()
        when (target) {
            "op_password" -> {
                // The profile tab is selected first, so closing the settings pages lands on
                // profile rather than the previous tab.
                tab = 2
                pinOnEntry = true
                openSettings(SettingsPage.SETTINGS)
            }
            "relogin" -> if (ControlFailure.isSessionExpired(appCtx)) showRelogin = true
        }
    }
    // Set by HomeScreen; false stops the scene animation.
    var sceneVisible by remember { mutableStateOf(true) }
    // Kept as State objects and handed over as State: borrowRuntime dims the scene through
    // rememberSceneAlpha, and chartSplit mutes it in SceneLayer.
    val borrowRuntime = remember { mutableStateOf(false) }
    val chartSplit = remember { mutableStateOf(false) }

    // appearance 是浅/深覆盖轴；light/dark 主题 id 是各自的选择。
    var appearance by remember { mutableStateOf(runtime.appearanceMode()) }
    var lightTheme by remember { mutableStateOf(runtime.lightThemeId()) }
    var darkTheme by remember { mutableStateOf(runtime.darkThemeId()) }
    val quickSwitch by runtime.quickSwitch
    val customBackdrop by runtime.customBackdrop
    val frameStatsVisible by runtime.frameStatsVisible

    // 前台状态，供天气场景在后台时暂停。
    val resumedState = remember { mutableStateOf<Boolean?>(true) }
    val resumed by resumedState

    // 更新状态。
    var updateDialog by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var updating by remember { mutableStateOf(false) }
    var updateProgress by remember { mutableStateOf<Float?>(null) }
    var updateToast by remember { mutableStateOf<String?>(null) }
    // True means the dialog is hidden and the mini bar is shown instead, for as long as updateInfo
    // is set.
    var updateDeferred by remember { mutableStateOf(false) }
    val updateScope = rememberCoroutineScope()

    val systemDark = isSystemInDarkTheme()
    val isDark = ThemeResolver.isDark(appearance, systemDark)
    val theme = ThemeResolver.activeTheme(appearance, isDark, lightTheme, darkTheme)
    val id = theme.id
    // 仅当自定义主题设置了当前明暗对应的背景图时才算有图片背景。
    val hasBg = theme.custom && (if (isDark) customBackdrop.night else customBackdrop.day) > 0L
    // Only systemDark and runtime are keys, but the lambda reads appearance, lightTheme and
    // darkTheme through their state delegates when it runs, so it always sees the current ids.
    // Only ids that changed are written.
    val onRandomTheme: () -> Unit = remember(systemDark, runtime) {
        {
            val pick = ThemeResolver.randomSwitch(appearance, systemDark, lightTheme, darkTheme)
            if (pick.lightThemeId != lightTheme) {
                runtime.setLightThemeId(pick.lightThemeId)
                lightTheme = pick.lightThemeId
            }
            if (pick.darkThemeId != darkTheme) {
                runtime.setDarkThemeId(pick.darkThemeId)
                darkTheme = pick.darkThemeId
            }
        }
    }
    // The wallpaper accent applies only to custom themes and only when runtime returns one;
    // otherwise the theme's own accent is used.
    val wallpaperAccent = if (theme.custom) runtime.customWallpaperAccent(isDark)?.let { Color(it) } else null
    val bgAccent = wallpaperAccent ?: theme.accent(isDark)
    val colors = remember(isDark, bgAccent) { appColors(isDark, bgAccent) }
    val brush = remember(theme.id, isDark) { Brush.verticalGradient(theme.gradient(isDark)) }
    // colors.bgTop is a key because the scheme background follows it.
    val scheme = remember(isDark, bgAccent, colors.bgTop) {
        if (isDark) darkColorScheme(primary = bgAccent, background = colors.bgTop)
        else lightColorScheme(primary = bgAccent, background = colors.bgTop)
    }

    // Foreground events set resumedState to true and pause events to false, through the setResumed
    // helper below.
    LaunchedEffect(Unit) { ForegroundSignal.events.collect(MainScreenResumeCollectorTrue<Unit>(resumedState)) }
    LaunchedEffect(Unit) { ForegroundSignal.pauseEvents.collect(MainScreenResumeCollectorFalse<Unit>(resumedState)) }

    // 启动时自动检查更新；用户忽略过的版本不再弹出。
    LaunchedEffect(Unit) {
        if (SHOW_UPDATE_CHECK && runtime.shouldAutoCheckUpdate()) {
            // runCatching turns any failure of the check into null, so a failed check shows
            // nothing.
            val result = runCatching { runtime.checkForUpdate() }.getOrNull()
            // A newer version the user dismissed before is skipped; any other newer version opens
            // the dialog un-minimized.
            if (result is UpdateCheckResult.Newer &&
                result.info.version != runtime.dismissedVersion()
            ) {
                updateInfo = result.info
                updateDeferred = false
                updateDialog = true
            }
        }
    }

    // 状态栏、导航栏图标随明暗切换。
    val view = LocalView.current
    val ctx = LocalContext.current
    val activity = ctx as? ComponentActivity
    // 状态栏高度（px），取不到时按 24dp 估算。
    val density = LocalDensity.current
    // Computed once per view and density. Insets of 0, or no root insets yet, fall back to 24dp
    // converted to px.
    val statusBarPx = remember(view, density) {
        val top = ViewCompat.getRootWindowInsets(view)
            ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        if (top > 0) top.toFloat() else with(density) { 24.dp.toPx() }
    }

    // Keyed on isDark, so the bar icon colours are reapplied on each theme flip; light icons are
    // requested only in dark mode. onDispose leaves the window settings as they are.
    DisposableEffect(isDark) {
        val window = activity?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = !isDark
            controller.isAppearanceLightNavigationBars = !isDark
            // isNavigationBarContrastEnforced exists from API 29, so older versions skip it.
            if (Build.VERSION.SDK_INT >= 29) {
                window.isNavigationBarContrastEnforced = false
            }
        }
        onDispose {}
    }

    // 有设置页时返回键逐层退出设置页。
    BackHandler(enabled = settings != null) { closeSettings() }
    // 不在首页时返回键先回到首页。
    BackHandler(enabled = settings == null && tab != 0) { tab = 0 }

    // The dialogs, scene and bottom bar all live in the else branch below, so none of them are
    // composed while a settings page is open.
    ProvideAppColors(isDark, bgAccent) {
        MaterialTheme(colorScheme = scheme) {
            if (settings != null) {
                Box(Modifier.fillMaxSize().background(brush), contentAlignment = Alignment.TopStart) {
                    // Covers null because `settings` is a delegated var and cannot be smart-cast
                    // from the outer check.
                    when (settings) {
                        null -> Unit
                        SettingsPage.SETTINGS -> {
                            val finalizePage = SettingsPage.CAR_APPEARANCE
                            SettingsScreen(
                                runtime = runtime,
                                onBack = { closeSettings() },
                                pinOnEntry = pinOnEntry,
                                onPinConsumed = { pinOnEntry = false },
                                onOpenCarAppearance = { openSettings(finalizePage) },
                            )
                        }
                        SettingsPage.PERSONALIZATION -> {
                            // Receives systemDark rather than the resolved isDark, so it is told
                            // the system mode and not the forced appearance.
                            PersonalizationScreen(
                                runtime = runtime,
                                appearance = appearance,
                                onSetAppearance = { mode -> runtime.setAppearanceMode(mode); appearance = mode },
                                lightThemeId = lightTheme,
                                darkThemeId = darkTheme,
                                currentThemeId = id,
                                isDark = systemDark,
                                onApply = { p ->
                                    if (p.mode != appearance) { runtime.setAppearanceMode(p.mode); appearance = p.mode }
                                    runtime.setLightThemeId(p.lightThemeId)
                                    runtime.setDarkThemeId(p.darkThemeId)
                                    lightTheme = p.lightThemeId
                                    darkTheme = p.darkThemeId
                                },
                                onOpenCarAppearance = { openSettings(SettingsPage.CAR_APPEARANCE) },
                                onBack = { closeSettings() },
                            )
                        }
                        // Shows the zero note only while the journal tab is enabled.
                        SettingsPage.PLAYBOOK -> PlaybookScreen(onBack = { closeSettings() }, showZeroNote = journal)
                        SettingsPage.CAR_APPEARANCE -> CarAppearanceScreen(
                            runtime = runtime,
                            onBack = { closeSettings() },
                        )
                        SettingsPage.ABOUT -> AboutScreen(
                            runtime = runtime,
                            onBack = { closeSettings() },
                            onDisclaimer = { openSettings(SettingsPage.DISCLAIMER) },
                            onPrivacy = { openSettings(SettingsPage.PRIVACY) },
                        )
                        SettingsPage.DISCLAIMER -> DisclaimerScreen(onBack = { closeSettings() })
                        SettingsPage.PRIVACY -> PrivacyScreen(
                            onBack = { closeSettings() },
                            onOpenSource = { openSettings(SettingsPage.OPEN_SOURCE) },
                        )
                        // OPEN_SOURCE and SUPPORT link to each other. Example: PRIVACY →
                        // OPEN_SOURCE → SUPPORT → OPEN_SOURCE finds OPEN_SOURCE in the stack and
                        // trims back to it, leaving PRIVACY below it, so going back and forth does
                        // not grow the stack.
                        SettingsPage.OPEN_SOURCE -> OpenSourceScreen(
                            onBack = { closeSettings() },
                            onSupport = { openSettings(SettingsPage.SUPPORT) },
                        )
                        SettingsPage.SUPPORT -> SupportScreen(
                            onBack = { closeSettings() },
                            onReadCode = { openSettings(SettingsPage.OPEN_SOURCE) },
                        )
                        SettingsPage.TRIP_LOG -> TripLogScreen(onBack = { closeSettings() })
                        SettingsPage.FUEL_BOOK -> RefuelBookScreen(onBack = { closeSettings() })
                        SettingsPage.CONTROL_LOG -> ControlLogScreen(onBack = { closeSettings() })
                        SettingsPage.VOLT_CHART -> VoltChartScreen(onBack = { closeSettings() })
                        SettingsPage.RECORDER -> RecorderScreen(onBack = { closeSettings() })
                        SettingsPage.VEHICLE_CAPS -> VehicleCapsScreen(onBack = { closeSettings() })
                    }
                }
            } else {
                // Captures the tab content layer so the liquid bottom bar can render it behind its
                // glass.
                val backdrop = rememberLayerBackdrop()
                Box(Modifier.fillMaxSize().background(brush), contentAlignment = Alignment.TopStart) {
                    // Drawn first, under the scene and the tab content.
                    CustomWallpaperLayer(runtime, isDark, theme.custom)

                    val sceneAlpha = rememberSceneAlpha(borrowRuntime)

                    // 顶部柔和径向遮罩，中心位于卡片内容与车图中线处。
                    val veilColor = theme.gradient(isDark).first()
                    val veilRadiusY = with(density) { HEADER_VEIL_RADIUS_Y.toPx() }
                    // Example: a 72px status bar at 3x density gives 72 + 276dp × 3 = 900px from
                    // the top.
                    val veilCenterY = statusBarPx + with(density) { (HEADER_VEIL_CONTENT_HEIGHT + CAR_ARTWORK_HEIGHT / 2).toPx() }
                    val veilBrush = remember(veilColor, veilRadiusY, veilCenterY, theme.veilAlphaScale) {
                        radialVeilBrush(veilColor, veilCenterY, veilRadiusY, theme.veilAlphaScale)
                    }

                    // Its alpha comes from the animated sceneAlpha through a graphics layer, so a
                    // dim only changes the layer alpha.
                    SceneLayer(
                        theme = theme,
                        dark = isDark,
                        // 仅首页、前台且场景可见时才播放动画。
                        enabled = tab == 0 && sceneVisible && resumed == true,
                        muted = chartSplit,
                        veilBrush = veilBrush,
                        modifier = Modifier.graphicsLayer { alpha = sceneAlpha.value },
                    )

                    // Transparent, with zero insets, so the background brush and the scene show
                    // through and the content fills the whole screen.
                    Scaffold(
                        containerColor = Color.Transparent,
                        contentWindowInsets = WindowInsets(0, 0, 0, 0),
                    ) { _ ->
                        Box(Modifier.fillMaxSize().layerBackdrop(backdrop), contentAlignment = Alignment.TopStart) {
                            // 首页始终留在组合里；切到其他 tab 时隐藏并拦截触摸。
                            val weatherInteractive = tab == 0
                            // Keeping HomeScreen composed preserves its remembered state across
                            // tab switches; at alpha 0 it is only hidden.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .graphicsLayer { alpha = if (tab == 0) 1f else 0f }
                                    .then(if (weatherInteractive) Modifier else Modifier.pointerInput(Unit, MainScreenPointerHandler)),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // Callbacks are positional: personalization, random theme, random
                                // backdrop, then the setters for scene visibility, dimming and
                                // muting.
                                HomeScreen(
                                    runtime,
                                    onLogout,
                                    { openSettings(SettingsPage.PERSONALIZATION) },
                                    onRandomTheme,
                                    { runtime.randomizeOwnershipBackdrop() },
                                    quickSwitch,
                                    hasBg,
                                    { v -> sceneVisible = v },
                                    { v -> borrowRuntime.value = v },
                                    { v -> chartSplit.value = v },
                                )
                            }

                            // Drawn after the home box and so on top of it; tab 0 adds nothing
                            // here.
                            when (tab) {
                                1 -> JournalScreen(runtime)
                                2 -> ProfileScreen(runtime, onLogout) { page -> openSettings(page) }
                            }
                        }
                    }

                    // The order must match `tabs`, and the journal item uses the same `journal`
                    // condition, so item positions line up with bar positions.
                    val tabItems = buildList {
                        add(NavItem("首页", iconRes = R.drawable.ic_nav_car))
                        if (journal) add(NavItem("记录", iconRes = R.drawable.ic_nav_map))
                        add(NavItem("我的", iconRes = R.drawable.ic_nav_person))
                    }
                    val unselectedColor = Color(if (isDark) 0xFFE8EAED else 0xFF111318)
                    // A tab id missing from `tabs` gives -1 and is shown as position 0.
                    val selectedIndex = tabs.indexOf(tab).coerceAtLeast(0)

                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 6.dp)
                            .navigationBarsPadding(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // `selected` is a lambda so the bar reads the current tab each time it
                        // asks; onSelect turns a bar position back into a tab id.
                        LiquidBottomTabs(
                            selected = { tabs.indexOf(tab).coerceAtLeast(0) },
                            onSelect = { i -> tab = tabs[i] },
                            backdrop = backdrop,
                            tabsCount = tabItems.size,
                            modifier = Modifier.padding(horizontal = 24.dp),
                            isDark = isDark,
                        ) {
                            tabItems.forEachIndexed { index, item ->
                                // 选中项用强调色，其余用中性色。
                                val starColor = if (index == selectedIndex) bgAccent else unselectedColor
                                // Converts this item's position to a tab id, the same way onSelect
                                // does.
                                LiquidBottomTab(onClick = { tab = tabs[index] }) {
                                    when {
                                        item.iconRes != null -> Icon(painterResource(item.iconRes), item.label, Modifier.size(22.dp), starColor)
                                        item.icon != null -> Icon(item.icon, item.label, Modifier.size(22.dp), starColor)
                                    }
                                    Text(
                                        text = item.label,
                                        color = starColor,
                                        fontSize = 11.sp,
                                        fontWeight = if (index == selectedIndex) FontWeight.SemiBold else FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                }

                // Drawn above the tab UI; only shown while settings are closed.
                FrameStatsOverlay(frameStatsVisible)

                if (showRelogin) {
                    // Confirming closes the dialog at once, then runs endSessionAndLogout in the
                    // screen's coroutine scope.
                    ReloginDialog(
                        onDismiss = { showRelogin = false },
                        onConfirm = {
                            showRelogin = false
                            scope.launch { endSessionAndLogout(runtime, onLogout) }
                        },
                    )
                }
                // Hidden while deferred, so the dialog and the mini bar are never shown together.
                if (SHOW_UPDATE_CHECK && updateDialog && updateInfo != null && !updateDeferred) {
                    val info = updateInfo!!
                    UpdateDialog(
                        info = info,
                        currentVersion = runtime.currentVersion(),
                        isDownloading = updating,
                        progress = updateProgress,
                        error = updateToast,
                        onOpenDownload = {
                            val pending = updateInfo
                            if (pending != null && !updating) {
                                // Clearing progress and the error first makes the dialog show an
                                // indeterminate download with no stale message.
                                updating = true
                                updateProgress = null
                                updateToast = null
                                updateScope.launch {
                                    // Example: 512 of 2048 bytes gives 0.25; a total of zero or
                                    // less gives null, which means progress is unknown.
                                    val ok = runtime.installUpdate(pending) { read, total ->
                                        updateProgress = if (total > 0) {
                                            (read.toFloat() / total).coerceIn(0f, 1f)
                                        } else {
                                            null
                                        }
                                    }
                                    // Whatever the result, the download state is reset; a failure
                                    // leaves the retry message, which the dialog or mini bar shows
                                    // as its error.
                                    updating = false
                                    updateProgress = null
                                    updateToast = if (ok) {
                                        null
                                    } else {
                                        "下载未完成，请检查网络后重试。"
                                    }
                                }
                            }
                        },
                        onOpenGithub = {
                            runtime.openExternal(updateInfo!!.htmlUrl)
                            updateDialog = false
                        },
                        // 下载中最小化为底部小条，否则直接关闭。
                        onMinimize = { if (updating) updateDeferred = true else updateDialog = false },
                        onNeverAgain = {
                            runtime.setDismissedVersion(updateInfo!!.version)
                            updateDeferred = false
                            updateDialog = false
                        },
                        onDismiss = { updateDeferred = true },
                    )
                }
                // Read into a local val so the null check smart-casts for the mini bar.
                val info = updateInfo
                if (SHOW_UPDATE_CHECK && updateDeferred && info != null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // The 104dp bottom padding keeps the bar above the bottom tab bar.
                        UpdateMiniBar(
                            version = info.version,
                            isDownloading = updating,
                            progress = updateProgress,
                            error = updateToast,
                            onExpand = { updateDeferred = false },
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(start = 22.dp, end = 22.dp, bottom = 104.dp),
                        )
                    }
                }
            }
        }
    }
}

/** 前台状态的写入口，供 MainScreenResumeCollectorTrue/False 使用。 */
internal fun setResumed(resumed: MutableState<Boolean?>, value: Boolean) {
    // A null value here makes the scene treat the app as not in the foreground, the same as false.
    resumed.value = value
}

/**
 * 主题天气场景层；无场景的主题不绘制。
 */
@Composable
private fun SceneLayer(
    theme: SeasonTheme,
    dark: Boolean,
    enabled: Boolean,                  // 是否允许场景动画
    muted: State<Boolean>,             // 为 true 时暂停场景动画
    veilBrush: Brush,
    modifier: Modifier = Modifier,
) {
    // Example: enabled true but muted true gives false, so the scene is drawn without animating.
    val reactive = enabled && !muted.value
    // Themes with SceneKind.NONE draw nothing, and the veil is drawn only along with a scene.
    if (theme.scene != SceneKind.NONE) ThemeBackdrop(theme, dark, reactive, modifier, veilBrush = veilBrush)
}

/**
 * 场景整体透明度：变暗时过渡到 0.3。
 */
@Composable
private fun rememberSceneAlpha(dimmed: State<Boolean>): State<Float> =
    animateFloatAsState(
        targetValue = if (dimmed.value) 0.3f else 1.0f,
        animationSpec = tween(durationMillis = 420, easing = FastOutSlowInEasing),
        label = "sceneAlpha",
    )

/**
 * 以 (宽度中点, centerYPx) 为中心的径向遮罩，水平方向按 HEADER_VEIL_RADIUS_X_RATIO 拉宽成椭圆。
 */
private fun radialVeilBrush(color: Color, centerYPx: Float, radiusYPx: Float, alphaScale: Float = 1f): Brush {
    // Each stop's alpha is its factor times alphaScale, e.g. 0.55 × 0.5 = 0.275 at position 0.52;
    // the centre is fully transparent.
    val argbColors = IntArray(HEADER_VEIL_STOPS.size) { i ->
        color.copy(alpha = HEADER_VEIL_STOPS[i].second * alphaScale).toArgb()
    }
    val positions = FloatArray(HEADER_VEIL_STOPS.size) { i -> HEADER_VEIL_STOPS[i].first }
    // A shader is created per draw size, so the centre follows the width of the layer.
    return object : ShaderBrush() {
        override fun createShader(size: Size): Shader {
            val centerX = size.width / 2f
            val radiusXPx = radiusYPx * HEADER_VEIL_RADIUS_X_RATIO
            // CLAMP keeps the last stop's alpha (0.78 × alphaScale) everywhere beyond the radius,
            // so the veil covers the rest of the layer.
            val gradient = RadialGradient(centerX, centerYPx, radiusYPx, argbColors, positions, Shader.TileMode.CLAMP)
            val matrix = Matrix()
            // Scaling x about the centre stretches the circle into an ellipse, e.g. radius 960px
            // becomes 1488px across, while the vertical radius stays the same.
            matrix.setScale(radiusXPx / radiusYPx, 1f, centerX, centerYPx)
            gradient.setLocalMatrix(matrix)
            return gradient
        }
    }
}

/** 会话过期时提示重新登录。 */
@Composable
private fun ReloginDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside and cancelling both run onDismiss; only the confirm button runs onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.relogin_confirm)) } },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.relogin_cancel)) }
        },
        title = { Text(stringResource(R.string.relogin_title)) },
        text = { Text(stringResource(R.string.relogin_body)) },
    )
}
