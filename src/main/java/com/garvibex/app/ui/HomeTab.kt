/*
 * Drives the vehicle home screen. It collects the runtime's status and energy flows, keeps the
 * screen's UI state in remembered holders, and starts effects that refresh the vehicle data at the
 * right times. The nullable string page picks what is shown: null shows the scrolling main column;
 * a named value replaces it with the AC, charging, find-car, destination, Bluetooth-key or
 * playbook page. Control actions go through helper functions that receive the shared state
 * holders. When a command needs the PIN, the helper stores its arguments in one of the pending
 * holders and raises showPinDialog. Confirming the dialog passes all pending holders to
 * confirmPinAndRunPending. Dialogs and sheets are drawn after the page, so they sit on top of it.
 */
package com.garvibex.app.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.AcSwitchIntent
import com.garvibex.app.ChargeCenterDraft
import com.garvibex.app.FridgeControlCommand
import com.garvibex.app.HomeCardId
import com.garvibex.app.HomeCardLayout
import com.garvibex.app.LauncherIcon
import com.garvibex.app.OwnershipStats
import com.garvibex.app.QuickSwitchPrefs
import com.garvibex.app.QuickPart
import com.garvibex.app.QuickTarget
import com.garvibex.app.R
import com.garvibex.app.ScheduledAcPlan
import com.garvibex.app.Vehicle
import com.garvibex.app.VehicleOtaInfo
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * 首页：车名与车况、快捷控制、可拖动排序的卡片区；空调页与充电中心盖在首页之上。
 * 控车缺密码时弹密码框，校验通过后执行挂起的那一个动作。
 */
@Composable
fun HomeScreen(
    runtime: AppRuntime,
    onLogout: () -> Unit,
    onOpenPersonalization: () -> Unit,
    onRandomTheme: () -> Unit,
    onRandomBackdrop: () -> Unit,
    quickSwitch: QuickSwitchPrefs,
    hasBg: Boolean,
    onSceneVisibleChange: (Boolean) -> Unit,
    onSceneDimmed: (Boolean) -> Unit,
    onSceneMuted: (Boolean) -> Unit,
) {
    val colors = LocalAppColors.current
    val labels = HomeDialogLabels
    val scope = rememberCoroutineScope()
    // Status is kept as a State object rather than a delegated value because helpers such as
    // watchAcSwitchIntent and clearReachedFlash receive it and read .value later, after this
    // composition has passed.
    val status = runtime.statusFlow.collectAsState()
    val caps by runtime.capabilities.collectAsState()
    val mileage by runtime.mileageEnergyFlow.collectAsState()
    val weekly by runtime.weeklyEnergyFlow.collectAsState()
    val fuelAnchor by runtime.fuelAnchorFlow.collectAsState()
    val fuelComposition by runtime.fuelCompositionFlow.collectAsState()
    val fuelTrend by runtime.fuelTrendFlow.collectAsState()
    // The same flow is collected twice. The plain value keys the clearReachedFlash effect and is
    // passed to the status views. The State object lets clearReachedFlash read the current flash
    // from inside the effect.
    val flash by ControlFeedback.flash.collectAsState()
    val flashState = ControlFeedback.flash.collectAsState()
    val homeCards by runtime.homeCards
    // journalOn stays a State object; its .value is read where needed and passed into the vehicle
    // loader.
    val journalOn = runtime.journalEnabled
    val context = LocalContext.current
    val heroLayout by runtime.heroLayout.collectAsState()
    val useCar3D by runtime.useCar3D
    val carModelRevision by runtime.carModelRevision
    val customBackdrop by runtime.customBackdrop
    val tipIconVisible by runtime.tipIconVisible

    // A plain mutable holder rather than Compose state: every refresh and control helper shares
    // it, and writing to it never triggers recomposition.
    val lastRequestAt = remember { Ref.LongRef() }
    val refreshError = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    // Holds the id of the command now being sent, or null. A quick button shows its spinner when
    // this equals its id, and the AC page treats any non-null value as busy.
    val controlling = remember { mutableStateOf<String?>(null) }
    val actionMessage = remember { mutableStateOf<String?>(null) }
    val showPinDialog = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    // The first value is the label shown in the confirm dialog and the second is the action to
    // run. A null label hides the dialog, and resetting uses null to null.
    val pendingConfirm = remember { mutableStateOf<Pair<String?, (() -> Unit)?>>(null to null) }
    // The pending holders from here down each keep one action that is waiting for the PIN. They
    // are all handed to confirmPinAndRunPending, which runs whichever is set.
    val pendingCommand = remember { mutableStateOf<String?>(null) }
    val pendingAcTemp = remember { mutableStateOf<Int?>(null) }
    val pendingFridgeCommand = remember { mutableStateOf<FridgeControlCommand?>(null) }
    val pendingChargeGun = remember { mutableStateOf<String?>(null) }
    val pendingHealthFix = remember { mutableStateOf<String?>(null) }
    val pendingOtaAction = remember { mutableStateOf<Pair<String, String>?>(null) }
    val pendingAcCommand = remember { mutableStateOf<String?>(null) }
    val pendingAcOnTemp = remember { mutableStateOf<Int?>(null) }
    val pendingAcPanelCommand = remember { mutableStateOf<String?>(null) }
    val pendingPowerDrains = remember { mutableStateOf<List<String>?>(null) }
    val chargeGunAction = remember { mutableStateOf<String?>(null) }
    val powerDrainBusy = remember { mutableStateOf(false) }
    val powerDrainProgress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // The on/off state the user just asked for, shown ahead of the car's report. acOnNow merges it
    // with the reported acOn through AcSwitchIntent.shown.
    val acSwitchIntent = remember { mutableStateOf<Boolean?>(null) }
    val acIntentAt = remember { mutableLongStateOf(0L) }
    val acSwitchInFlight = remember { mutableStateOf(false) }
    val otaBusy = remember { mutableStateOf<String?>(null) }
    val otaResult = remember { mutableStateOf<String?>(null) }
    val otaInfo = remember { mutableStateOf<VehicleOtaInfo?>(null) }
    val otaLoading = remember { mutableStateOf(true) }
    val chargeLoading = remember { mutableStateOf(false) }
    val chargeLoadFailed = remember { mutableStateOf(false) }
    val chargeDraft = remember { mutableStateOf<ChargeCenterDraft?>(null) }
    val chargeSending = remember { mutableStateOf(false) }
    val showChargingCenter = remember { mutableStateOf(false) }
    val showControlEditor = remember { mutableStateOf(false) }
    val showScheduledAc = remember { mutableStateOf(false) }
    val acPlan = remember { mutableStateOf<ScheduledAcPlan?>(null) }
    val acPlanLoading = remember { mutableStateOf(false) }
    val acPlanLoadFailed = remember { mutableStateOf(false) }
    val acPlanResult = remember { mutableStateOf<String?>(null) }
    val vehicles = remember { mutableStateOf<List<Vehicle>>(emptyList()) }
    // Starts from the session's selected VIN. It keys the car-bitmap effect, so switching vehicles
    // reloads the artwork.
    val vinKey = remember { mutableStateOf(runtime.session.selectedVin) }
    val carName = remember { mutableStateOf(runtime.displayName()) }
    val controlLayout = remember { mutableStateOf(runtime.controlLayout()) }
    // An integer handed to the location card as reverseCode and to VehicleSelector when a vehicle
    // is picked.
    val placeEpoch = remember { mutableIntStateOf(0) }
    val wasMainPage = remember { mutableStateOf(false) }
    // Keyed on the reported target temperature. Whenever the car reports a different target, the
    // local value is rebuilt from the report, falling back to AcTempDraft.DEFAULT when parsing
    // gives null. Any stepped value not yet confirmed by the car is dropped at that point.
    var acTargetTemp by remember(status.value?.acTargetTemp) { mutableIntStateOf(AcTempDraft.parse(status.value?.acTargetTemp) ?: AcTempDraft.DEFAULT) }
    // null means the main page. Every BackHandler and navigation callback below only rewrites this
    // string.
    var page by remember { mutableStateOf<String?>(null) }
    var editingCards by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var showVehiclePicker by remember { mutableStateOf(false) }
    var showHealth by remember { mutableStateOf(false) }
    var showCycleSheet by remember { mutableStateOf(false) }
    val carBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val ownershipCustomImage = remember { mutableStateOf<ImageBitmap?>(null) }
    // Shows the playbook coach mark until PlaybookHint records that it is done.
    val coachVisible = remember { mutableStateOf(!PlaybookHint.isDone(context)) }
    var playbookAnchor by remember { mutableStateOf<Rect?>(null) }
    val scrollState = rememberScrollState()

    val st = status.value
    // Computed on every composition and captured by acStep and the PIN dialog. Those lambdas
    // therefore use the on/off state as of the last composition.
    val acOnNow = AcSwitchIntent.shown(st?.acOn, acSwitchIntent.value)
    val onMainPage = page == null
    // Both derived values come from the latest status. The health card and the cycle cards reuse
    // them.
    val drains = VehiclePowerWatch.drains(st)
    val totalKm = OwnershipStats.kmFromText(st?.totalMileage)

    // Runs once, on the first composition: an initial refresh, then the energy refresh, then the
    // vehicle list used by the switcher.
    LaunchedEffect(Unit) {
        homeScreenInitialRefresh(lastRequestAt, runtime, scope, refreshError, refreshing)
        homeScreenEnergyRefresh(scope, runtime)
        loadVehicles(runtime, vehicles, journalOn)
    }
    // Each long-lived watcher gets its own LaunchedEffect, and so its own coroutine, so one that
    // suspends for a long time does not hold up the others.
    LaunchedEffect(Unit) { homeScreenEventsWatcher(lastRequestAt, runtime, scope, refreshError, refreshing) }
    LaunchedEffect(Unit) { homeScreenNetworkWatcher(status, refreshError, lastRequestAt, runtime, scope, refreshing) }
    // The loader object is built and then invoked. It fills otaInfo and clears otaLoading.
    LaunchedEffect(Unit) { OtaInfoLoader(runtime, otaInfo, otaLoading)() }
    LaunchedEffect(vinKey.value, carModelRevision) { loadCarBitmap(runtime, carBitmap) }
    // Reloads the ownership card image whenever the chosen backdrop id or the custom backdrop
    // changes.
    LaunchedEffect(runtime.ownershipBackdrop.value, customBackdrop) {
        OwnershipBackdropLoader(runtime.ownershipBackdrop.value, runtime, ownershipCustomImage)()
    }
    LaunchedEffect(tipIconVisible) { homeScreenCoachHider(coachVisible) }
    // Restarts each time the screen moves between the main page and a sub-page. The scene is told
    // first, then the main-page and day-change refresh helpers get the new flag.
    LaunchedEffect(onMainPage) {
        onSceneVisibleChange(onMainPage)
        homeScreenMainPageRefresh(onMainPage, wasMainPage, lastRequestAt, runtime, scope, refreshError, refreshing)
        dayChangeRefresh(onMainPage, lastRequestAt, runtime, scope, refreshError, refreshing)
    }
    // Restarting on the driving flag or the page flag cancels the previous periodic loop. A new
    // loop then starts with the new pair of values.
    LaunchedEffect(st?.isDriving, onMainPage) {
        homeScreenPeriodicRefresh(st?.isDriving == true, onMainPage, lastRequestAt, runtime, scope, refreshError, refreshing)
    }
    // Keyed on the scheduled-AC dialog flag, so the plan is loaded when the dialog opens. The
    // helper also receives the flag itself.
    LaunchedEffect(showScheduledAc.value) {
        loadScheduledAcPlan(showScheduledAc, acPlanLoading, acPlanLoadFailed, acPlanResult, runtime, acPlan)
    }
    // Re-checks the optimistic AC intent whenever either the intent or the reported acOn changes.
    LaunchedEffect(acSwitchIntent.value, st?.acOn) { watchAcSwitchIntent(acSwitchIntent, acIntentAt, status) }
    LaunchedEffect(flash, st) { clearReachedFlash(flashState, status) }
    LaunchedEffect(editingCards) { onSceneDimmed(editingCards) }
    LaunchedEffect(scrollState.isScrollInProgress) { onSceneMuted(scrollState.isScrollInProgress) }
    // The network-restore listener is registered for as long as HomeScreen stays composed, and the
    // returned unregister callback runs on dispose.
    DisposableEffect(Unit) {
        val unregister = runtime.registerNetworkRestoreListener()
        onDispose { unregister() }
    }

    // Shared by the AC page. It sends one panel command and passes the optional follow-up action
    // to runAcPanelCommand.
    val acPanel = { command: String, then: (() -> Unit)? ->
        runAcPanelCommand(
            scope, runtime, controlling, actionMessage, pendingAcPanelCommand, showPinDialog,
            lastRequestAt, refreshError, refreshing, command, then,
        )
    }
    // acTargetTemp is read when this lambda is built, so it carries the temperature from the last
    // composition. The temp argument is passed separately.
    val acSwitch = { on: Boolean, temp: Int ->
        runAcCommand(
            acTargetTemp, scope, acSwitchIntent, acIntentAt, acSwitchInFlight, runtime, controlling, actionMessage,
            pendingAcCommand, pendingAcOnTemp, showPinDialog, lastRequestAt, refreshError, refreshing, on, temp,
        )
    }
    // The temperature is clamped before sending. For example, at AcTempDraft.MAX a +1 step leaves
    // the value at MAX, and runAcTemperature is still called with it. The state is written first,
    // so the call reads the clamped value.
    val acStep = { delta: Int ->
        acTargetTemp = (acTargetTemp + delta).coerceIn(AcTempDraft.MIN, AcTempDraft.MAX)
        runAcTemperature(
            scope, acOnNow, runtime, controlling, actionMessage, status, lastRequestAt, pendingAcTemp,
            showPinDialog, refreshError, refreshing, acTargetTemp,
        )
    }

    Box(Modifier.fillMaxSize()) {
        when (page) {
            "ac" -> {
                // On the AC page, system back returns to the main page, the same as the page's own
                // back button.
                BackHandler { page = null }
                AcScreen(
                    status = st,
                    caps = caps,
                    busy = controlling.value != null,
                    temp = acTargetTemp,
                    acOnOverride = acSwitchIntent.value,
                    busyText = controlling.value?.let { acCommandLabel(it) },
                    onRefresh = { refresh(lastRequestAt, runtime, scope, refreshError, refreshing, true) },
                    onBack = { page = null },
                    onTempStep = acStep,
                    onPower = { on -> acSwitch(on, acTargetTemp) },
                    onCommand = acPanel,
                    onOpenScheduledAc = { showScheduledAc.value = true },
                )
            }
            "charging", "scheduledCharge", "preheat" -> {
                // Before the charge center has loaded, a default draft is used, so the sub-pages
                // always have values to edit.
                val draft = chargeDraft.value ?: ChargeCenterDraft()
                // Back from the scheduled-charge or preheat page goes to the charging page, and
                // back from the charging page goes home.
                BackHandler { page = if (page == "charging") null else "charging" }
                when (page) {
                    "scheduledCharge" -> ScheduledChargeScreen(
                        draft.scheduledStart, draft.scheduledEnd, draft.scheduledDays, draft.continueUntilLimit,
                        onConfirm = { s, e, d, c ->
                            chargeDraft.value = draft.copy(scheduledEnabled = true, scheduledStart = s, scheduledEnd = e, scheduledDays = d, continueUntilLimit = c)
                            page = "charging"
                        },
                        onClose = { page = "charging" },
                    )
                    "preheat" -> ScheduledPreheatScreen(
                        draft.preheatStart, draft.preheatDays,
                        onConfirm = { s, d ->
                            chargeDraft.value = draft.copy(preheatEnabled = true, preheatStart = s, preheatDays = d)
                            page = "charging"
                        },
                        onClose = { page = "charging" },
                    )
                    else -> ChargingScreen(
                        status = st,
                        draft = draft,
                        onDraftChange = { chargeDraft.value = it },
                        loading = chargeLoading.value,
                        loadFailed = chargeLoadFailed.value,
                        sending = chargeSending.value,
                        busy = chargeGunAction.value != null,
                        gunState = chargeGunAction.value,
                        onGunAction = { state ->
                            runChargeGun(
                                scope, runtime, controlling, chargeGunAction, actionMessage, lastRequestAt,
                                pendingChargeGun, showPinDialog, refreshError, refreshing, state,
                            )
                        },
                        onRetryLoad = { loadChargeCenter(scope, chargeLoading, runtime, chargeLoadFailed, chargeDraft) },
                        onOpenScheduled = { page = "scheduledCharge" },
                        onOpenPreheat = { page = "preheat" },
                        onSave = {
                            chargeSending.value = true
                            scope.launch {
                                // The returned message, or the error message from UserMessage.of,
                                // becomes actionMessage. The draft sent is the one captured in
                                // this composition.
                                actionMessage.value = runCatching {
                                    runtime.applyChargingSettings(
                                        draft.healthy, draft.limitSoc, draft.scheduledEnabled, draft.preheatEnabled,
                                        draft.scheduledStart, draft.scheduledEnd, draft.continueUntilLimit,
                                        draft.scheduledDays, draft.preheatStart, draft.preheatDays,
                                    )
                                }.getOrElse { UserMessage.of(it) }
                                // Reset after success or failure alike, so the save button never
                                // stays in the sending state.
                                chargeSending.value = false
                            }
                        },
                        onBack = { page = null; showChargingCenter.value = false },
                    )
                }
            }
            "findCar" -> {
                BackHandler { page = null }
                // The find-car page opens the parking-photo page, and that page's back leads to
                // find-car, not home.
                FindCarScreen(runtime, { page = null }, { page = "parkingPhoto" }) { actionMessage.value = it }
            }
            "parkingPhoto" -> {
                BackHandler { page = "findCar" }
                ParkingPhotoScreen(runtime, { page = "findCar" }) { actionMessage.value = it }
            }
            "destination" -> {
                BackHandler { page = null }
                // Status-bar padding is added here because the destination search is drawn without
                // it.
                Box(Modifier.statusBarsPadding()) { DestinationSearch(runtime, { page = null }) { actionMessage.value = it } }
            }
            // 首页蓝牙钥匙图标（设置里可关）打开蓝牙钥匙页
            "bleKey" -> LocalBleKeyHost.current?.let { host ->
                BackHandler { page = null }
                // This page is drawn only when a LocalBleKeyHost is provided; the BackHandler is
                // inside the same let.
                BluetoothKeyScreen(host) { page = null }
            }
            "playbook" -> {
                BackHandler { page = null }
                PlaybookScreen(onBack = { page = null }, showZeroNote = journalOn.value)
            }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(scrollState).statusBarsPadding().padding(horizontal = 18.dp),
            ) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the car name opens the rename dialog. The name shown comes from
                    // runtime.displayName().
                    Text(
                        carName.value,
                        Modifier.weight(1f).clickable { showRename = true },
                        color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // The switch button only appears when more than one vehicle was loaded.
                    if (vehicles.value.size > 1) {
                        TextButton(onClick = { showVehiclePicker = true }) { Text("切换车辆", color = colors.accent) }
                    }
                    if (runtime.bleIconVisible.value) {
                        TextButton(onClick = { page = "bleKey" }) { Text("蓝牙钥匙", color = colors.textSecondary) }
                    }
                    if (tipIconVisible) {
                        IconButton(
                            onClick = { page = "playbook" },
                            modifier = Modifier.onGloballyPositioned { playbookAnchor = it.boundsInRoot() },
                        ) { Icon(painterResource(R.drawable.ic_playbook), "玩法说明", tint = colors.textSecondary) }
                    }
                    if (runtime.iconSwitcherVisible.value) {
                        // Picks the first launcher style that differs from the current one, so
                        // with two styles each tap toggles between them. setLauncherIcon's Boolean
                        // result chooses the message.
                        TextButton(onClick = {
                            val next = LauncherIcon.allStyles().first { it != runtime.launcherIcon.value }
                            actionMessage.value = if (runtime.setLauncherIcon(next)) {
                                "桌面图标已换成「${LauncherIcon.displayName(next)}」，稍等片刻刷新"
                            } else {
                                "切换失败，请稍后再试"
                            }
                        }) { Text("换图标", color = colors.textSecondary) }
                    }
                    TextButton(onClick = onOpenPersonalization) { Text("个性化", color = colors.textSecondary) }
                }
                // Manual refresh passes true as the last argument, the same as the AC page's
                // refresh action.
                Text(
                    if (refreshing.value) "正在刷新…" else "刷新车况",
                    Modifier.clickable { refresh(lastRequestAt, runtime, scope, refreshError, refreshing, true) },
                    color = colors.accent, fontSize = 12.sp,
                )
                Spacer(Modifier.height(10.dp))
                if (st != null) {
                    Row {
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom) {
                            // 纯油车没有电量，大字显示油量
                            val level = if (st.isFuelOnly) st.fuelSoc else st.soc
                            // A null level shows as "--%".
                            Text("${level ?: "--"}%", color = colors.textPrimary, fontSize = 40.sp, fontWeight = FontWeight.Light)
                            Spacer(Modifier.width(12.dp))
                            Text(
                                (if (st.isFuelOnly) "油量 · " else "") + "续航 ${st.range ?: "--"} km",
                                color = colors.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(bottom = 8.dp),
                            )
                        }
                        // The hero layout chooses between the classic status text and the status
                        // column. Both get the same flash value.
                        if (heroLayout == HeroLayout.CLASSIC) HomeStatusText(st, flash = flash) else VehicleStatusColumn(st, flash = flash)
                    }
                } else {
                    Text("正在读取车况…", color = colors.textSecondary, fontSize = 14.sp)
                }
                // 自定义壁纸在用时，车模上的快捷切换关闭
                val carTarget = quickSwitch.effectiveTarget(QuickPart.CAR, hasBg)
                // Tapping the artwork box triggers onRandomTheme only when the effective target is
                // TAP; a DOT target draws a small button instead.
                Box(
                    Modifier.fillMaxWidth().height(CAR_ARTWORK_HEIGHT).then(
                        if (carTarget == QuickTarget.TAP) {
                            // The interaction source is remembered and indication is null, so the
                            // tap shows no ripple over the artwork.
                            Modifier.clickable(remember { MutableInteractionSource() }, indication = null, onClick = onRandomTheme)
                        } else Modifier,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Keyed on the bitmap, so conversion to ImageBitmap happens only when a new
                    // bitmap arrives.
                    val carImage = remember(carBitmap.value) { carBitmap.value?.asImageBitmap() }
                    // The 3D view takes precedence over the bitmap. With neither available, the
                    // box stays empty at its fixed height.
                    if (useCar3D) {
                        Car3DWebView(
                            Modifier.fillMaxSize(), true, runtime.get3DPaintColor(), runtime.paint3DRev.value,
                            runtime.plateNumber, runtime.plateRev.value, runtime.plateEnabled,
                        )
                    } else if (carImage != null) {
                        Image(carImage, "车模", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    }
                    if (carTarget == QuickTarget.DOT) QuickThemeButton(onRandomTheme, Modifier.align(Alignment.TopEnd))
                }
                // In the SEPARATE layout the driving badge is shown under the artwork, centred in
                // the column.
                if (heroLayout == HeroLayout.SEPARATE) DrivingStatusBadge(st, Modifier.align(Alignment.CenterHorizontally))
                refreshError.value?.let { Text(it, color = AlertRed, fontSize = 12.sp) }
                actionMessage.value?.let { Text(it, color = colors.textSecondary, fontSize = 12.sp) }
                Spacer(Modifier.height(14.dp))

                // A sentinel id is appended so the edit button is always the last cell, after the
                // actions available for this car's capabilities.
                val items = ControlActions.available(caps, controlLayout.value).map { it.id } + "__edit__"
                LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(items.size) { index ->
                        val item = items[index]
                        Box(Modifier.width(68.dp), contentAlignment = Alignment.Center) {
                            if (item == "__edit__") {
                                // The remembered callback is created once and keeps opening the
                                // editor through the shared showControlEditor holder.
                                EditButton(remember { editButtonAction(showControlEditor) })
                            } else ControlActions.find(item)?.let { action ->
                                QuickButton(
                                    label = action.label,
                                    iconRes = action.iconRes,
                                    busy = controlling.value == item,
                                    active = ControlActions.isActive(item, st),
                                    onClick = {
                                        quickButtonAction(
                                            action, item, scope, runtime.biometricConfirmEnabled(), runtime, status,
                                            controlling, actionMessage, lastRequestAt, pendingCommand, showPinDialog,
                                            pendingConfirm, refreshError, refreshing,
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))

                // Card order and editing are handled by HomeCardArea. This lambda only maps each
                // card id to its content, and ids with no case draw nothing.
                HomeCardArea(
                    cards = HomeCardLayout.visible(homeCards, journalOn.value),
                    editing = editingCards,
                    onEditingChange = { editingCards = it },
                    onCardsChange = { runtime.setHomeCards(it) },
                    scrollState = scrollState,
                    shortTitles = st?.isFuelOnly == true,
                ) { id ->
                    when (id) {
                        // Disabled while an AC switch is in flight. pendingOn shows the optimistic
                        // intent before the car confirms it.
                        HomeCardId.AC -> AcQuickCard(
                            status = st,
                            disabled = acSwitchInFlight.value,
                            pendingOn = acSwitchIntent.value,
                            onToggle = acSwitch,
                            targetTemp = acTargetTemp,
                            onStep = acStep,
                            onClick = { page = "ac" },
                        )
                        HomeCardId.LOCATION -> VehicleLocationCard(
                            runtime, st, runtime.lastUpdatedFlow.collectAsState().value,
                            onOpen = { page = "findCar" },
                            onSendDestination = { page = "destination" },
                            onMessage = { actionMessage.value = it },
                            reverseCode = placeEpoch.intValue,
                        )
                        HomeCardId.TIRE_TRIP -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            TireQuickCard(st, Modifier.weight(1f))
                            WeeklyTripCard(mileage, Modifier.weight(1f))
                        }
                        // Fuel-only cars get fuel versions of the cycle, composition and rank
                        // cards. A null status is treated as not fuel-only.
                        HomeCardId.CHARGE_CYCLE -> if (st?.isFuelOnly == true) {
                            HomeFuelCycleCard(fuelAnchor, totalKm, st.fuelSoc, onClick = { showCycleSheet = true })
                        } else {
                            // The charge cycle card reads its anchor from the journal. With no
                            // status yet, the state of charge is null.
                            HomeChargeCycleCard(runtime.journal.data.value.chargeAnchor, totalKm, st?.soc, onClick = { showCycleSheet = true })
                        }
                        HomeCardId.COMPOSITION -> if (st?.isFuelOnly == true) {
                            WeeklyFuelCompositionCard(fuelComposition)
                        } else {
                            WeeklyEnergyCompositionCard(weekly?.composition)
                        }
                        HomeCardId.RANK -> if (st?.isFuelOnly == true) {
                            WeeklyFuelRankCard(fuelTrend)
                        } else {
                            WeeklyEnergyRankCard(weekly?.rank, runtime.vehicleModel())
                        }
                        HomeCardId.HEALTH -> VehicleHealthCard(
                            status = st,
                            drains = drains,
                            closing = powerDrainBusy.value,
                            progress = powerDrainProgress.value,
                            onShutDown = {
                                runShutDownDrains(
                                    scope, powerDrainBusy, runtime, powerDrainProgress, actionMessage, lastRequestAt,
                                    pendingPowerDrains, showPinDialog, refreshError, refreshing, drains.map { it.offCommand },
                                )
                            },
                            modifier = Modifier.clickable { showHealth = true },
                        )
                        HomeCardId.OWNERSHIP -> OwnershipCard(
                            status = st,
                            summary = mileage,
                            backdropId = runtime.ownershipBackdrop.value,
                            target = quickSwitch.effectiveTarget(QuickPart.CARD, hasBg),
                            onClick = onRandomBackdrop,
                            bitmap = ownershipCustomImage.value,
                        )
                        else -> Unit
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = {
                        showChargingCenter.value = true
                        page = "charging"
                        loadChargeCenter(scope, chargeLoading, runtime, chargeLoadFailed, chargeDraft)
                    }) { Text("充电中心", color = colors.accent) }
                    if (caps.fridge && st?.fridge != null) {
                        val fridgeOn = st.fridge.enabled == true
                        TextButton(onClick = {
                            runFridgeCommand(
                                scope, runtime, controlling, actionMessage, lastRequestAt, pendingFridgeCommand,
                                showPinDialog, refreshError, refreshing, FridgeControlCommand(on = !fridgeOn),
                            )
                        }) { Text(if (fridgeOn) "关闭冰箱" else "开启冰箱", color = colors.accent) }
                    }
                }
                Spacer(Modifier.height(120.dp))
            }
        }

        // Copied to a local value so the null check smart-casts for the call below.
        val anchor = playbookAnchor
        // The coach mark needs all four conditions, including a measured anchor. The anchor exists
        // only after the playbook icon has been laid out on the main page.
        if (page == null && tipIconVisible && coachVisible.value && anchor != null) {
            PlaybookCoachMark(
                anchor,
                onOpen = { PlaybookHint.markDone(context); coachVisible.value = false; page = "playbook" },
                onNeverShowAgain = { PlaybookHint.markDone(context); coachVisible.value = false },
            )
        }
        // The main column, which normally shows actionMessage, is not composed on sub-pages, so
        // the message is overlaid at the bottom there instead.
        if (page != null) actionMessage.value?.let {
            Text(it, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 24.dp, end = 24.dp, bottom = 76.dp), color = colors.textSecondary, fontSize = 12.sp)
        }
        pendingConfirm.value.first?.let { label ->
            AlertDialog(
                onDismissRequest = { pendingConfirm.value = null to null },
                text = { Text("确认$label？") },
                confirmButton = {
                    TextButton(onClick = {
                        val run = pendingConfirm.value.second
                        pendingConfirm.value = null to null
                        run?.invoke()
                    }) { Text("确认", color = colors.accent) }
                },
                dismissButton = { TextButton(onClick = { pendingConfirm.value = null to null }, content = labels.cancelButton) },
            )
        }
        // Raised by any control helper that needs the PIN; the confirm button runs the stored
        // action.
        if (showPinDialog.value) {
            AlertDialog(
                onDismissRequest = { showPinDialog.value = false },
                title = labels.passwordPrompt,
                text = {
                    OutlinedTextField(pin.value, { v -> pin.value = v.filter(Char::isDigit).take(4) }, singleLine = true)
                },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch {
                            // Every pending holder is passed, so the helper can run whichever
                            // action was stored, along with the state that action updates.
                            confirmPinAndRunPending(
                                runtime, pin, showPinDialog, pendingAcTemp, pendingFridgeCommand, pendingChargeGun,
                                pendingHealthFix, pendingOtaAction, pendingAcCommand, pendingAcOnTemp,
                                pendingAcPanelCommand, pendingPowerDrains, scope, acTargetTemp, controlling,
                                chargeGunAction, actionMessage, lastRequestAt, pendingCommand, powerDrainBusy,
                                powerDrainProgress, acSwitchIntent, acIntentAt, acSwitchInFlight, acOnNow, status,
                                refreshError, refreshing, otaBusy, otaResult, otaInfo,
                            )
                        }
                    }) { Text("确定", color = colors.accent) }
                },
                dismissButton = { TextButton(onClick = { showPinDialog.value = false }, content = labels.pinCancelButton) },
            )
        }
        if (showRename) {
            // Remembered inside the if, so each time the dialog opens it starts again from
            // runtime.customName().
            var name by remember { mutableStateOf(runtime.customName()) }
            AlertDialog(
                onDismissRequest = { showRename = false },
                title = labels.customCarNameLabel,
                text = { OutlinedTextField(name, { name = it }, placeholder = labels.carNameHint, singleLine = true) },
                confirmButton = {
                    TextButton(onClick = {
                        runtime.setCustomName(name)
                        carName.value = runtime.displayName()
                        showRename = false
                    }, content = labels.saveButton)
                },
                dismissButton = { TextButton(onClick = { showRename = false }, content = labels.cancelButton) },
            )
        }
        if (showVehiclePicker) {
            AlertDialog(
                onDismissRequest = { showVehiclePicker = false },
                text = {
                    Column {
                        vehicles.value.forEach { v ->
                            Text(
                                v.nickname.ifBlank { v.carType } + if (v.vin == vinKey.value) "（当前）" else "",
                                Modifier.fillMaxWidth().clickable {
                                    showVehiclePicker = false
                                    scope.launch {
                                        // The picker closes first, then the selection runs in a
                                        // coroutine. VehicleSelector updates the VIN, name, layout
                                        // and location code, and refreshes.
                                        VehicleSelector(
                                            runtime, v, vinKey, carName, controlLayout, refreshError, placeEpoch,
                                            lastRequestAt, scope, refreshing,
                                        )()
                                    }
                                }.padding(vertical = 12.dp),
                                color = colors.textPrimary,
                            )
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { showVehiclePicker = false }, content = labels.closeButton) },
            )
        }
        if (showHealth) {
            // The report is rebuilt on every recomposition while the dialog is open, so it follows
            // the latest status.
            val report = VehicleHealthDiagnostics.evaluate(st, caps)
            AlertDialog(
                onDismissRequest = { showHealth = false },
                title = labels.vehicleHealthTitle,
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${report.score} 分 · ${report.summary}", color = colors.textPrimary)
                        report.attentionItems.forEach { item ->
                            Text("${item.title}：${item.detail}", color = colors.textSecondary, fontSize = 13.sp)
                            val cmd = item.actionCommand
                            // A fix button appears only for items that have an action command. A
                            // missing actionLabel falls back to a default label.
                            if (cmd != null) {
                                TextButton(onClick = {
                                    runHealthFix(
                                        scope, runtime, controlling, actionMessage, lastRequestAt, pendingHealthFix,
                                        showPinDialog, refreshError, refreshing, cmd,
                                    )
                                }) { Text(item.actionLabel ?: "处理", color = colors.accent) }
                            }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { showHealth = false }, content = labels.closeButton) },
            )
        }
        if (showControlEditor.value) {
            // 草稿只含本车可用的项，勾选数保持在 MinSelectable..MaxSelectable 之间
            var draft by remember { mutableStateOf(ControlActions.available(caps, controlLayout.value).map { it.id }.take(ControlActions.MaxSelectable)) }
            AlertDialog(
                onDismissRequest = { showControlEditor.value = false },
                title = labels.customControlButtonLabel,
                text = {
                    Column {
                        // Lists every action the car supports, in default-layout order, whether or
                        // not it is ticked.
                        ControlActions.available(caps, ControlActions.defaultLayout).forEach { a ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                val ticked = a.id in draft
                                Checkbox(
                                    ticked, { on -> draft = if (on) draft + a.id else draft - a.id },
                                    enabled = if (ticked) draft.size > ControlActions.MinSelectable else draft.size < ControlActions.MaxSelectable,
                                )
                                Text(a.label, color = colors.textPrimary)
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        runtime.setControlLayout(draft)
                        controlLayout.value = runtime.controlLayout()
                        showControlEditor.value = false
                    }, content = labels.editorSaveButton)
                },
                dismissButton = { TextButton(onClick = { showControlEditor.value = false }, content = labels.editorCancelButton) },
            )
        }
        if (showScheduledAc.value) {
            val plan = acPlan.value
            AlertDialog(
                onDismissRequest = { showScheduledAc.value = false },
                title = { Text("定时空调") },
                text = {
                    Text(
                        when {
                            // Order matters: while loading, the loading text wins, even if a plan
                            // from earlier is still held.
                            acPlanLoading.value -> "正在读取车端设置…"
                            plan == null -> "定时空调读取失败"
                            else -> "每天 ${plan.startTime} · ${plan.temperatureC}℃ · " + if (plan.enabled) "已开启" else "未开启"
                        } + (acPlanResult.value?.let { "\n$it" } ?: ""),
                    )
                },
                confirmButton = {
                    if (plan != null) TextButton(onClick = {
                        scope.launch {
                            // Sends the plan with enabled flipped. NeedPinException opens the PIN
                            // dialog and leaves no result text; any other exception becomes a
                            // message.
                            acPlanResult.value = try {
                                runtime.applyScheduledAc(plan.copy(enabled = !plan.enabled))
                            } catch (e: NeedPinException) {
                                showPinDialog.value = true
                                null
                            } catch (e: Exception) {
                                UserMessage.of(e)
                            }
                            // Reloads after every outcome, so the dialog shows what the car
                            // actually holds.
                            reloadScheduledAcPlan(runtime, acPlan, acPlanLoadFailed, acPlanLoading)
                        }
                    }) { Text(if (plan.enabled) "取消定时" else "开启定时", color = colors.accent) }
                },
                dismissButton = { TextButton(onClick = { showScheduledAc.value = false }, content = labels.closeButton) },
            )
        }
        if (showCycleSheet) {
            // The cycle sheet matches the card type. Restarting uses the current total mileage and
            // fuel or charge level, then closes the sheet.
            if (st?.isFuelOnly == true) {
                FuelCycleSheet(fuelAnchor, totalKm, st.fuelSoc, onDismiss = { showCycleSheet = false }) {
                    runtime.restartFuelCycle(totalKm, st.fuelSoc)
                    showCycleSheet = false
                }
            } else {
                ChargeCycleSheet(runtime.journal.data.value.chargeAnchor, totalKm, st?.soc, onDismiss = { showCycleSheet = false }) {
                    runtime.journal.restartChargeCycle(totalKm, st?.soc)
                    showCycleSheet = false
                }
            }
        }
    }
}
