/*
 * Holds the signed-in session, the selected vehicle's cached data and many persisted UI
 * preferences, and exposes them to screens as Compose State or StateFlow values. Preferences are
 * read from several SharedPreferences files at construction, and their setters update the live
 * value and write it back. Vehicle data comes from the API client and passes through buildStatus,
 * which maps a raw JSON status frame into CarStatus. The same path feeds the status cache,
 * capability detection, the journal, the charge watcher and the home widget. Control methods send
 * commands with the stored operation PIN, poll for a result code and sometimes re-read the vehicle
 * state to confirm. Most per-vehicle members key off session.selectedVin, so selectVehicle must
 * run before VIN-scoped caches can be trusted.
 */
package com.garvibex.app.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.garvibex.app.AcLiveState
import com.garvibex.app.AmapPoi
import com.garvibex.app.AmapWebApi
import com.garvibex.app.ApiException
import com.garvibex.app.ApkUpdater
import com.garvibex.app.AppUpdateInfo
import com.garvibex.app.AppearanceMode
import com.garvibex.app.BatteryPreheatState
import com.garvibex.app.ChargePlanCyclesHelper
import com.garvibex.app.ChargeSchedule
import com.garvibex.app.ChargeStatus
import com.garvibex.app.ChargingControlRules
import com.garvibex.app.ChassisPhotoQuery
import com.garvibex.app.Commands
import com.garvibex.app.ControlCommand
import com.garvibex.app.ControlPollBackoff
import com.garvibex.app.ControlResultPollingPolicy
import com.garvibex.app.FridgeControlCommand
import com.garvibex.app.FridgeMode
import com.garvibex.app.FridgeStyle
import com.garvibex.app.GitHubUpdate
import com.garvibex.app.HomeCardId
import com.garvibex.app.HomeCardLayout
import com.garvibex.app.LauncherIcon
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.LocationAnchor
import com.garvibex.app.LocationAnchorRule
import com.garvibex.app.LocationCalibration
import com.garvibex.app.LocationCalibrationStore
import com.garvibex.app.LocationCalibrator
import com.garvibex.app.MileageEnergyParser
import com.garvibex.app.MileageEnergySummary
import com.garvibex.app.ObfuscatedSecrets
import com.garvibex.app.OfficialParkingPhotoStore
import com.garvibex.app.OfficialPhotoStatus
import com.garvibex.app.OfficialThumbMemory
import com.garvibex.app.OwnershipStats
import com.garvibex.app.ParkingPhotoSource
import com.garvibex.app.ParkingPhotoStore
import com.garvibex.app.QuickSwitchMode
import com.garvibex.app.QuickSwitchPrefs
import com.garvibex.app.R
import com.garvibex.app.ScheduledAcPlan
import com.garvibex.app.ScheduledAcState
import com.garvibex.app.ScheduledPreheatState
import com.garvibex.app.Session
import com.garvibex.app.SessionStore
import com.garvibex.app.TirePressure
import com.garvibex.app.TrunkState
import com.garvibex.app.TrunkStateMapper
import com.garvibex.app.UpdateCheckMode
import com.garvibex.app.UpdateCheckPolicy
import com.garvibex.app.UpdateCheckResult
import com.garvibex.app.Vehicle
import com.garvibex.app.VehicleCapabilities
import com.garvibex.app.VehicleCapabilityDetector
import com.garvibex.app.VehicleChargePlan
import com.garvibex.app.VehicleHomeStatus
import com.garvibex.app.VehicleLocationAnchorStore
import com.garvibex.app.VehicleLocationDiagnostics
import com.garvibex.app.VehicleLocationDomain
import com.garvibex.app.VehicleLocationRules
import com.garvibex.app.VehicleLocationStore
import com.garvibex.app.VehicleOtaInfo
import com.garvibex.app.VehiclePowerTypeResolver
import com.garvibex.app.VehicleSignals
import com.garvibex.app.VehicleStatusMapper
import com.garvibex.app.WeeklyEnergyData
import com.garvibex.app.WeeklyEnergyParser
import com.garvibex.app.geely.CarModelStore
import com.garvibex.app.geely.CarType
import com.garvibex.app.geely.FuelCycle
import com.garvibex.app.geely.FuelLogStore
import com.garvibex.app.geely.TokenStore
import com.garvibex.app.geely.VoltHistory
import com.garvibex.app.journal.ChargeWatch
import com.garvibex.app.journal.JournalRuntime
import com.garvibex.app.toStatusPowerType
import com.garvibex.app.widget.VehicleWidget
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * App-scoped runtime that owns the [Session] and the cached vehicle data.
 */
class AppRuntime(context: android.content.Context) {
    /**
     * The application context is kept instead of the caller's context, because this object lives
     * as long as the app and must not hold on to an activity.
     */
    private val appContext = context.applicationContext
    val sessionStore = SessionStore(appContext)
    /**
     * Loaded once and then changed in place by selectVehicle. Every API client in this class is
     * built from this same instance, so they all see the current VIN and car type.
     */
    val session: Session = sessionStore.load()

    /** 行程日志子系统, 按当前选中 VIN 记录 */
    val journal = JournalRuntime(appContext) { session.selectedVin }

    /** 本机命名/外观等偏好 */
    private val namingPrefs = appContext.getSharedPreferences("garvibex_naming", Context.MODE_PRIVATE)

    /** 所有者背景卡选择。 */
    private val _ownershipBackdrop = mutableStateOf(
        OwnershipBackdrops.byId(namingPrefs.getString(OWNERSHIP_BACKDROP_KEY, OwnershipBackdrops.DEFAULT_ID)).id,
    )
    /**
     * The stored id goes through OwnershipBackdrops.byId, and that entry's id is what gets
     * exposed. The same lookup is applied again in setOwnershipBackdropId.
     */
    val ownershipBackdrop: State<String> = _ownershipBackdrop

    /** 快捷切换偏好: 模式 + 车/卡开关 */
    private val _quickSwitch = mutableStateOf(
        QuickSwitchPrefs(
            mode = QuickSwitchMode.fromLegacy(
                namingPrefs.getString(QUICK_SWITCH_MODE_KEY, null),
                if (namingPrefs.contains("quick_dot_enabled")) namingPrefs.getBoolean("quick_dot_enabled", true) else null,
            ),
            carDot = namingPrefs.getBoolean(QUICK_DOT_CAR_KEY, true),
            cardDot = namingPrefs.getBoolean(QUICK_DOT_CARD_KEY, true),
        ),
    )
    /**
     * The legacy "quick_dot_enabled" flag is passed only when the key exists and as null
     * otherwise, so fromLegacy can tell an absent setting from one saved as false.
     */
    val quickSwitch: State<QuickSwitchPrefs> = _quickSwitch

    /**
     * Trip journaling is on by default when nothing has been saved.
     */
    private val _journalEnabled = mutableStateOf(namingPrefs.getBoolean("journal_enabled", true))
    val journalEnabled: State<Boolean> = _journalEnabled

    /**
     * The state changes before the write, so the UI reacts at once. apply() writes to disk
     * asynchronously.
     */
    fun setJournalEnabled(on: Boolean) {
        _journalEnabled.value = on
        namingPrefs.edit().putBoolean("journal_enabled", on).apply()
    }

    /**
     * 手动指定的能源形态; 仅当该 VIN 的能源形态已确认时才从存档读取.
     */
    private val _powerTypeOverride = mutableStateOf(loadManualPowerType(session.selectedVin))
    /**
     * A null value means no manual choice, and buildStatus then falls back to the detected power
     * type.
     */
    val powerTypeOverride: State<com.garvibex.app.SessionStore.VehiclePowerType?> = _powerTypeOverride

    /**
     * A power type saved in the vehicle config is ignored unless the store marks it as confirmed
     * for that VIN. A blank VIN also yields null.
     */
    private fun loadManualPowerType(vin: String): com.garvibex.app.SessionStore.VehiclePowerType? {
        if (vin.isBlank() || !sessionStore.isVehiclePowerTypeConfirmed(vin)) return null
        val config = sessionStore.loadVehicleConfig(vin)
        return config.powerType
    }

    /**
     * With no vehicle selected only the in-memory value changes. A null type clears the stored
     * choice instead of saving null.
     */
    fun setPowerTypeOverride(type: com.garvibex.app.SessionStore.VehiclePowerType?) {
        _powerTypeOverride.value = type
        session.selectedVin.takeIf { it.isNotBlank() }?.let { vin ->
            if (type == null) sessionStore.clearVehiclePowerType(vin) else sessionStore.saveVehiclePowerType(vin, type)
        }
        // 有状态缓存时按新覆盖重新载入
        if (runCatching { statusPrefs.getString(statusCacheKey(session.selectedVin), null) }.getOrNull().isNullOrBlank().not()) {
            // The cached frame is reloaded so that buildStatus runs again with the new override.
            // The guard skips this when nothing is cached, because loadCachedStatus would
            // otherwise reset the status to null and the last-updated time to 0.
            loadCachedStatus()
        }
    }

    /** 蓝牙钥匙图标开关: 默认开 */
    private val _bleIconVisible = mutableStateOf(namingPrefs.getBoolean("ble_key_icon_visible", true))
    /**
     * The Bluetooth key icon is shown by default when nothing has been saved.
     */
    val bleIconVisible: State<Boolean> = _bleIconVisible

    /**
     * Same pattern as the other toggles: publish the value first, then persist it asynchronously.
     */
    fun setBleIconVisible(on: Boolean) {
        _bleIconVisible.value = on
        namingPrefs.edit().putBoolean("ble_key_icon_visible", on).apply()
    }

    /** 小贴士图标开关: 默认开 */
    private val _tipIconVisible = mutableStateOf(namingPrefs.getBoolean("tip_icon_visible", true))
    /**
     * The tips icon is shown by default when nothing has been saved.
     */
    val tipIconVisible: State<Boolean> = _tipIconVisible

    fun setTipIconVisible(on: Boolean) {
        _tipIconVisible.value = on
        namingPrefs.edit().putBoolean("tip_icon_visible", on).apply()
    }


    /** 应用图标款式: 设置成功后才保存并更新状态 */
    private val _launcherIcon = mutableStateOf(LauncherIcon.current(appContext))
    val launcherIcon: State<String> = _launcherIcon
    /**
     * The style is saved and published only after LauncherIcon.apply reports success. On failure
     * the previous icon stays visible and false is returned to the caller.
     */
    fun setLauncherIcon(style: String): Boolean {
        val ok = LauncherIcon.apply(appContext, style)
        if (ok) {
            sessionStore.saveLauncherIconStyle(style)
            _launcherIcon.value = style
        }
        return ok
    }
    /** 顶栏换图标按钮显隐 */
    private val _iconSwitcherVisible = mutableStateOf(sessionStore.loadIconSwitcherVisible())
    /**
     * Unlike most toggles here, this one is stored through SessionStore rather than the naming
     * preferences.
     */
    val iconSwitcherVisible: State<Boolean> = _iconSwitcherVisible
    fun setIconSwitcherVisible(on: Boolean) {
        _iconSwitcherVisible.value = on
        sessionStore.saveIconSwitcherVisible(on)
    }
    /** 帧率统计显示开关 */
    private val _frameStatsVisible = androidx.compose.runtime.mutableStateOf(
        namingPrefs.getBoolean("show_frame_stats", false),
    )
    /**
     * Frame statistics are hidden by default.
     */
    val frameStatsVisible: androidx.compose.runtime.State<Boolean> = _frameStatsVisible
    fun setFrameStatsVisible(on: Boolean) {
        _frameStatsVisible.value = on
        namingPrefs.edit().putBoolean("show_frame_stats", on).apply()
    }
    /** 录制悬浮球位置 (见 OrbPosition) */
    private val _orbPosition = mutableStateOf(
        namingPrefs.getInt("journal_orb_pos", 0).let { if (OrbPosition.isValid(it)) it else 0 },
    )
    /**
     * A stored position that OrbPosition.isValid rejects is replaced by 0 at load time, so the
     * state never holds an invalid position.
     */
    val orbPosition: State<Int> = _orbPosition

    fun setOrbPosition(pos: Int) {
        // Invalid positions are ignored, and so are repeats of the current value, which avoids
        // needless preference writes.
        if (!OrbPosition.isValid(pos) || _orbPosition.value == pos) return
        _orbPosition.value = pos
        namingPrefs.edit().putInt("journal_orb_pos", pos).apply()
    }

    /** 主页车身区布局选择, 持久化见 HeroLayoutPrefs。 */
    private val _heroLayout = kotlinx.coroutines.flow.MutableStateFlow(
        HeroLayoutPrefs.load(appContext),
    )
    val heroLayout: kotlinx.coroutines.flow.StateFlow<HeroLayout> =
        _heroLayout.asStateFlow()

    /**
     * Persisting happens before the flow update, so anything reacting to the new layout can
     * already read it from HeroLayoutPrefs.
     */
    fun setHeroLayout(layout: HeroLayout) {
        if (_heroLayout.value == layout) return
        HeroLayoutPrefs.save(appContext, layout)
        _heroLayout.value = layout
    }

    private val _perfLogEnabled = mutableStateOf(namingPrefs.getBoolean("perf_log_enabled", false))
    val perfLogEnabled: State<Boolean> = _perfLogEnabled

    /**
     * Initializers and init blocks run in declaration order, so this runs right after
     * _perfLogEnabled is set and syncs the logger's global flag with the saved choice.
     */
    init {
        PerfLogger.enabled = _perfLogEnabled.value
    }

    /**
     * Three places change together: the UI state, the saved preference and the logger's global
     * flag.
     */
    fun setPerfLogEnabled(on: Boolean) {
        _perfLogEnabled.value = on
        namingPrefs.edit().putBoolean("perf_log_enabled", on).apply()
        PerfLogger.enabled = on
    }

    /** 主页卡片布局: 开关 + 顺序 */
    private val _homeCards = mutableStateOf(
        HomeCardLayout.parse(
            namingPrefs.getString("home_cards", null),
            namingPrefs.getInt("home_cards_v", 0),
        ).also { cards ->
            // 旧版本布局迁移一次并写回新版本号
            val v = namingPrefs.getInt("home_cards_v", 0)
            // Migration runs once. Any layout stored under a version below 8, including a first
            // launch where the version defaults to 0, is re-serialized from the parsed result and
            // tagged 8, so later launches parse it as current.
            if (v < 8) {
                namingPrefs.edit()
                    .putString("home_cards", HomeCardLayout.serialize(cards))
                    .putInt("home_cards_v", 8).apply()
            }
        },
    )
    val homeCards: State<List<HomeCardId>> = _homeCards

    /**
     * Serializing and then parsing again puts the list into the same shape a fresh load would
     * produce, so the in-memory value matches what the next launch reads.
     */
    fun setHomeCards(cards: List<HomeCardId>) {
        // 经序列化再解析做归一化
        val normalized = HomeCardLayout.parse(
            HomeCardLayout.serialize(cards),
        )
        // The normalized list, not the caller's list, is both published and stored, always tagged
        // with layout version 8.
        _homeCards.value = normalized
        namingPrefs.edit()
            .putString("home_cards", HomeCardLayout.serialize(normalized))
            .putInt("home_cards_v", 8)
            .apply()
    }

    /** 用户自定义名 */
    fun customName(): String = namingPrefs.getString("name_${session.selectedVin}", "")?.trim().orEmpty()

    /**
     * Names are keyed per VIN as "name_<vin>". Trimming on save and on read keeps whitespace-only
     * names equal to no name, so displayName moves on to its next fallback.
     */
    fun setCustomName(name: String) {
        namingPrefs.edit().putString("name_${session.selectedVin}", name.trim()).apply()
    }

    /** 展示名: 自定义名 → 账号昵称 → 默认名 */
    fun displayName(): String = customName().ifEmpty { session.selectedNickname.trim() }.ifEmpty { "我的吉利" }

    /**
     * Biometric confirmation is on by default. It lives in the separate security preferences file.
     */
    fun biometricConfirmEnabled(): Boolean = securityPrefs.getBoolean("biometric_confirm", true)

    fun setBiometricConfirmEnabled(enabled: Boolean) {
        securityPrefs.edit().putBoolean("biometric_confirm", enabled).apply()
    }

    /** 车身区渲染模式: 目前固定为 auto, 设置值仅存本机 */
    fun carArtworkMode(): String = "auto"

    /**
     * The value is stored, but carArtworkMode above does not read it back.
     */
    fun setCarArtworkMode(mode: String) { namingPrefs.edit().putString("car_artwork_mode", mode).apply() }

    /** 高德 WebKey: 自定义优先 → 内置密钥 → 取不到则为空 */
    fun amapKey(): String {
        // A blank custom key counts as no key, so clearing the field brings back the built-in key.
        val custom = sessionStore.loadCustomAmapWebKey()?.takeIf { it.isNotBlank() }
        // Any exception from the built-in key lookup gives an empty string, which hasAmapKey
        // reports as no key.
        return custom ?: runCatching { ObfuscatedSecrets.getAmapWebKey(appContext) }.getOrDefault("")
    }

    /**
     * Input that is empty after trimming is saved as null, which removes the custom key rather
     * than storing an empty one.
     */
    fun setAmapKey(key: String) { sessionStore.saveCustomAmapWebKey(key.trim().takeIf { it.isNotEmpty() }) }

    /**
     * The VIN whose capabilities are currently published. syncCapabilities compares against it to
     * skip reloading for the same vehicle.
     */
    private var capabilityVin: String? = null
    /**
     * The official car image in memory. It is paired with carBitmapCacheVin so an image from
     * another VIN is never returned.
     */
    private var carBitmapCache: Bitmap? = null
    private var carBitmapCacheVin: String? = null
    /**
     * The decoded custom avatar. It is filled lazily by customAvatar and dropped by
     * clearCustomAvatar.
     */
    private var customAvatarCache: Bitmap? = null
    /** 已解码的自定义车模缓存及其对应的 VIN。 */
    private var customCarCache: Bitmap? = null
    /**
     * The VIN that customCarCache belongs to. cachedCustomCarBitmap returns the bitmap only when
     * this matches the selected VIN.
     */
    private var customCarCacheVin: String? = null
    /**
     * The location anchor is read from disk lazily. The flag below tells "not loaded yet" apart
     * from "loaded and empty", because a null anchor is a valid loaded state.
     */
    private var locationAnchor: LocationAnchor? = null
    private var locationAnchorLoaded: Boolean = false
    /**
     * The VIN whose official parking photo was already auto-fetched in this process. Non-forced
     * refreshes for that VIN stop early.
     */
    private var officialAutoFetchVin: String? = null
    /**
     * Increases every time a Ready photo status is produced, so the UI can reload a new photo even
     * when its upload time is unchanged.
     */
    private var officialPhotoRevision: Int = 0

    private val securityPrefs = appContext.getSharedPreferences("garvibex_security", Context.MODE_PRIVATE)

    /**
     * Detected capabilities are stored per VIN under "caps_<vin>" as JSON.
     */
    private val capabilityPrefs = appContext.getSharedPreferences("garvibex_capabilities", Context.MODE_PRIVATE)
    private val _capabilities = MutableStateFlow(VehicleCapabilities.EMPTY)
    val capabilities: StateFlow<VehicleCapabilities> = _capabilities.asStateFlow()

    private val updatePrefs = appContext.getSharedPreferences("garvibex_update", Context.MODE_PRIVATE)
    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    /**
     * Holds release info only while a newer release is known. checkForUpdate resets it to null
     * otherwise.
     */
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()

    /**
     * Raw status frames are cached per VIN under "status_<vin>", with their save time under
     * "status_time_<vin>".
     */
    private val statusPrefs = appContext.getSharedPreferences("garvibex_status_cache", Context.MODE_PRIVATE)
    private val _status = MutableStateFlow<CarStatus?>(null)
    val statusFlow: StateFlow<CarStatus?> = _status.asStateFlow()
    /**
     * 0 means no status has been fetched or loaded from cache.
     */
    private val _lastUpdated = MutableStateFlow(0L)
    val lastUpdatedFlow: StateFlow<Long> = _lastUpdated.asStateFlow()

    /**
     * Loaded for the VIN selected at startup. selectVehicle reloads it on a vehicle change, and
     * logout resets it to LocationCalibration.NONE.
     */
    private val _locationCalibration = MutableStateFlow(LocationCalibrationStore.load(appContext, session.selectedVin))
    val locationCalibration = _locationCalibration.asStateFlow()

    private val parkingPhotoPrefs = appContext.getSharedPreferences("garvibex_parking_photo", Context.MODE_PRIVATE)
    private val _parkingPhotoSource = MutableStateFlow(
        ParkingPhotoSource.fromId(parkingPhotoPrefs.getString("parking_photo_source", null)),
    )
    /**
     * The source stays in sync with the "parking_photo_source" preference through
     * setParkingPhotoSource.
     */
    val parkingPhotoSource = _parkingPhotoSource.asStateFlow()

    /**
     * Seeded from photos already on disk. It relies on officialPhotoRevision, which is declared
     * and initialized above.
     */
    private val _officialPhotoStatus = MutableStateFlow(seedOfficialPhotoStatus())
    val officialPhotoStatus: StateFlow<OfficialPhotoStatus> = _officialPhotoStatus.asStateFlow()

    /**
     * Guards comfortPending and the read-merge-write of _status in rememberComfortTarget and
     * mergeComfortOptimistic. These can run on different IO threads.
     */
    private val comfortLock = Any()
    private var comfortPending: List<ComfortOptimistic.Pending> = emptyList()

    /**
     * Holds both the mileage-energy summary ("energy_<vin>") and the weekly data ("weekly_<vin>").
     */
    private val energyPrefs = appContext.getSharedPreferences("garvibex_mileage_energy", Context.MODE_PRIVATE)
    private val _mileageEnergy = MutableStateFlow<MileageEnergySummary?>(null)
    val mileageEnergyFlow: StateFlow<MileageEnergySummary?> = _mileageEnergy.asStateFlow()
    private val _weeklyEnergy = MutableStateFlow<WeeklyEnergyData?>(null)
    val weeklyEnergyFlow: StateFlow<WeeklyEnergyData?> = _weeklyEnergy.asStateFlow()

    private val _fuelAnchor = MutableStateFlow<FuelCycle.FuelAnchor?>(null)
    val fuelAnchorFlow: StateFlow<FuelCycle.FuelAnchor?> = _fuelAnchor.asStateFlow()
    private val _fuelComposition = MutableStateFlow<FuelCycle.WeeklyComposition?>(null)
    val fuelCompositionFlow: StateFlow<FuelCycle.WeeklyComposition?> = _fuelComposition.asStateFlow()
    private val _fuelTrend = MutableStateFlow<FuelCycle.WeeklyTrend?>(null)
    val fuelTrendFlow: StateFlow<FuelCycle.WeeklyTrend?> = _fuelTrend.asStateFlow()
    /**
     * The persisted fuel anchor. refreshFuelCycle prefers it over an anchor inferred from the
     * refuel log.
     */
    private val fuelAnchorStore = FuelCycle.AnchorStore(appContext)

    // 启动时先用本地缓存填充各状态
    init {
        // Order matters here. This block can only use properties declared above it. Capabilities
        // are published first, and the cached frames are then mapped without observing
        // capabilities, so startup never rewrites the capability store.
        syncCapabilities()
        loadCachedStatus()
        loadCachedMileageEnergy()
        loadCachedWeeklyEnergy()
    }

    /**
     * Initialized after the init block above. readCustomBackdropState needs only namingPrefs and
     * the context, which are both ready by then.
     */
    private val _customBackdrop: MutableState<CustomBackdropState> = mutableStateOf(readCustomBackdropState())
    // Per-surface user wallpapers, cached so the themes and backdrops compose them without
    // re-decoding the file on every content refresh. Loaded off the main thread by
    // [customBackdrop]; dropped and re-read whenever the stored file changes.
    // Access-ordered map that keeps at most two bitmaps, evicting the least recently used.
    private val customBackdropCache = object : LinkedHashMap<CustomBackdropKind, Bitmap>(4, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<CustomBackdropKind, Bitmap>,
        ): Boolean = size > 2
    }

    /**
     * Bumped whenever the custom car model or the car image caches change, so composables that
     * read it decode the image again.
     */
    private val _carModelRevision = mutableStateOf(0)

    private val car3dPrefs = appContext.getSharedPreferences("garvibex_car_3d", Context.MODE_PRIVATE)
    /**
     * The 3D car view is on by default.
     */
    private val _useCar3D = mutableStateOf(car3dPrefs.getBoolean("use3d", true))

    private val paint3DPrefs = appContext.getSharedPreferences("garvibex_paint_3d", Context.MODE_PRIVATE)
    /**
     * A revision counter is stored beside the paint colour, so each apply yields a new value even
     * when the same colour is picked again.
     */
    private val _paint3DRev = mutableStateOf(paint3DPrefs.getInt("rev", 0))

    private val platePrefs = appContext.getSharedPreferences("garvibex_plate_3d", Context.MODE_PRIVATE)
    /**
     * Plate revision. applyPlateNumber and applyPlateEnabled both bump it from the stored value.
     */
    private val _plateRev = mutableStateOf(platePrefs.getInt("rev", 0))

    fun hasAmapKey(): Boolean = amapKey().isNotBlank()

    fun baiduAsrKeys(): Pair<String, String>? {
        // Only the user's own keys count; without both there are no credentials.
        if (!hasCustomBaiduAsr()) return null
        // Only reached when both keys are non-blank, so the orEmpty calls never produce an empty
        // credential here.
        return sessionStore.loadBaiduAsrApiKey().orEmpty() to sessionStore.loadBaiduAsrSecretKey().orEmpty()
    }

    /**
     * Both the API key and the secret key must be non-blank. One of them alone does not count.
     */
    fun hasCustomBaiduAsr(): Boolean =
        sessionStore.loadBaiduAsrApiKey().orEmpty().isNotBlank() &&
            sessionStore.loadBaiduAsrSecretKey().orEmpty().isNotBlank()

    /**
     * Saved together in one call. baiduAsrKeys reads them back as a pair.
     */
    fun setBaiduAsrKeys(apiKey: String, secretKey: String) {
        sessionStore.saveBaiduAsrKeys(apiKey, secretKey)
    }

    /**
     * Runs on IO. A missing key or a blank keyword returns an empty list without a request, and
     * any request failure also returns an empty list, so callers cannot tell a failure from no
     * results.
     */
    suspend fun searchDestination(keyword: String): List<AmapPoi> = withContext(Dispatchers.IO) {
        val key = amapKey()
        if (key.isBlank() || keyword.isBlank()) return@withContext emptyList()
        runCatching { AmapWebApi.searchPoi(key, keyword.trim()) }.getOrDefault(emptyList())
    }

    /**
     * Stored per VIN as a comma-separated id list. Empty entries are dropped and
     * ControlActions.sanitize filters the rest. Nothing saved gives the default layout.
     */
    fun controlLayout(): List<String> {
        val saved = namingPrefs.getString("control_layout_${session.selectedVin}", "").orEmpty()
        if (saved.isBlank()) return ControlActions.defaultLayout
        return ControlActions.sanitize(saved.split(",").map { it.trim() }.filter { it.isNotEmpty() })
    }

    /**
     * At most seven ids are kept, counted after sanitizing. For example, nine valid ids are saved
     * as the first seven.
     */
    fun setControlLayout(ids: List<String>) {
        namingPrefs.edit()
            .putString("control_layout_${session.selectedVin}", ControlActions.sanitize(ids).take(7).joinToString(","))
            .apply()
    }

    /**
     * Same storage scheme as controlLayout, under "home_modules_<vin>", with HomeModules supplying
     * the default order and the filtering.
     */
    fun homeModules(): List<String> {
        val saved = namingPrefs.getString("home_modules_${session.selectedVin}", "").orEmpty()
        if (saved.isBlank()) return HomeModules.DEFAULT_ORDER
        return HomeModules.sanitize(saved.split(",").map { it.trim() }.filter { it.isNotEmpty() })
    }

    /**
     * Unlike setControlLayout, the module list is not capped in length.
     */
    fun setHomeModules(ids: List<String>) {
        namingPrefs.edit()
            .putString("home_modules_${session.selectedVin}", HomeModules.sanitize(ids).joinToString(","))
            .apply()
    }

    /**
     * Login status depends only on whether the session holds an oldAuth value.
     */
    val isLoggedIn: Boolean get() = session.oldAuth != null

    /**
     * The system service is fetched on every access. A null result is handled by the callers.
     */
    private val connectivityManager: ConnectivityManager?
        get() = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Without a ConnectivityManager the network is assumed to be up, so retries still run.
     * Otherwise the active network must report both INTERNET and VALIDATED. A captive portal, for
     * example, has INTERNET without VALIDATED and counts as down.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = connectivityManager ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Returns a function that unregisters the callback. If no manager exists or registration
     * throws, the returned function does nothing.
     */
    fun registerNetworkRestoreListener(): () -> Unit {
        val cm = connectivityManager ?: return {}
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Fires when a default network appears, which may come before validation. The
            // capability callback below signals again once it validates.
            override fun onAvailable(network: Network) {
                ForegroundSignal.emitNetworkRestored()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // This can fire several times for one network, so listeners to emitNetworkRestored
                // must tolerate repeated signals.
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    ForegroundSignal.emitNetworkRestored()
                }
            }
        }
        // The semicolon ends the register call, so the lambda after it becomes the value of the
        // try block instead of a trailing-lambda argument to registerDefaultNetworkCallback.
        return try {
            cm.registerDefaultNetworkCallback(callback);
            { try { cm.unregisterNetworkCallback(callback) } catch (t: Throwable) { } }
        } catch (e: Exception) {
            {}
        }
    }

    /**
     * Walks the whole cause chain. A wrapper exception counts as transient when any cause is one
     * of the listed socket, DNS or TLS types, or has a message with a typical resolve or timeout
     * phrase. For example, an ApiException caused by SocketTimeoutException returns true.
     */
    private fun isTransientNetworkError(e: Throwable?): Boolean {
        var cur: Throwable? = e
        while (cur != null) {
            when (cur) {
                is UnknownHostException,
                is SocketTimeoutException,
                is ConnectException,
                is SocketException,
                is SSLException -> return true
            }
            val msg = cur.message.orEmpty()
            if (msg.contains("Unable to resolve host", ignoreCase = true) ||
                msg.contains("No address associated with hostname", ignoreCase = true) ||
                msg.contains("timeout", ignoreCase = true)
            ) return true
            cur = cur.cause
        }
        return false
    }

    /** Retries transient network/DNS failures and short network flaps. */
    internal fun <T> withNetworkRetry(block: () -> T): T {
        // Makes up to three attempts and blocks with Thread.sleep, so it must be called off the
        // main thread. Trace: attempt 0 runs the block, and a transient failure sleeps 400 ms.
        // Attempt 1 sleeps 600 ms and skips ahead if offline, otherwise it runs, and a failure
        // sleeps 900 ms. Attempt 2 sleeps 1200 ms if offline and otherwise runs once more.
        var last: Exception? = null
        for (i in 0 until 3) {
            try {
                if (i > 0 && !isNetworkAvailable()) {
                    Thread.sleep(i * 600L)
                    continue
                }
                return block()
            } catch (e: Exception) {
                last = e
                // Non-transient errors are thrown at once. On the last attempt even a transient
                // error is thrown without sleeping.
                if (!isTransientNetworkError(e) || i == 2) throw e
                Thread.sleep(if (i == 0) 400L else 900L)
            }
        }
        // Reached only when later attempts were skipped while offline. It rethrows the last real
        // failure, or a generic ApiException if the block never ran to a failure.
        throw last ?: ApiException("网络请求失败")
    }

    /**
     * Runs on IO. Any error from the account check reaches the caller.
     */
    suspend fun checkAccount(account: String) {
        withContext(Dispatchers.IO) {
            LeapmotorApi(session).checkAccount(account.trim())
        }
    }

    /**
     * Order matters: authenticate, list vehicles, reject an account with none, save the list,
     * clear the expired-session flag, then select a vehicle. The VIN selected before login is kept
     * when it is still on the account, otherwise the first vehicle is used.
     */
    suspend fun login(account: String, password: String): List<Vehicle> = withContext(Dispatchers.IO) {
        val api = LeapmotorApi(session)
        api.loginWithPassword(account.trim(), password.trim())
        val vehicles = api.listVehicles()
        if (vehicles.isEmpty()) throw ApiException("账号下没有找到车辆")
        sessionStore.saveVehicles(vehicles)
        ControlFailure.clearSessionExpired(appContext)
        val selected = vehicles.firstOrNull { it.vin == session.selectedVin } ?: vehicles.first()
        selectVehicle(selected)
        vehicles
    }


    // ── 车辆 / 会话动作 ──

    // 切换当前车辆：复位位置锚 + 清位置相关本地数据。手动动力类型按车保存并立刻生效。
    suspend fun selectVehicle(vehicle: Vehicle) {
        // Computed before selectedVin is overwritten. It decides whether the per-vehicle location,
        // photo and widget data below get cleared.
        val changed = vehicle.vin != session.selectedVin
        session.selectedVin = vehicle.vin
        session.selectedCarType = vehicle.carType
        // An empty user nickname falls back to the official nickname.
        session.selectedNickname = vehicle.nickname.ifEmpty { vehicle.officialNickname }
        // The manual power type is reloaded for the new VIN before anything maps status, so the
        // new vehicle never uses the previous vehicle's override.
        _powerTypeOverride.value = loadManualPowerType(vehicle.vin)
        // The updated session is persisted on IO, so the selection survives a restart.
        withContext(Dispatchers.IO) { sessionStore.save(session) }
        // Selecting the vehicle that is already current keeps its location, photo and widget data.
        if (changed) withContext(Dispatchers.IO) {
            VehicleLocationStore.clear(appContext)   // 磁盘上一辆的「最后一次最新坐标」——别让新车列表/详情读到旧 VIN 的点
            VehiclePlaceMemory.clear()               // 一车一份：清掉上一辆的位置名等缓存
            ParkingThumbMemory.clear()               // 上一辆的停车照尺寸
            clearOfficialPhoto()                     // 上一辆的官方相机/录影封面
            resetLocationAnchor()                    // 一车一份：不把上一辆的锚串到新车
            // Calibration is per VIN, so the new vehicle's offset is loaded here.
            // resetLocationAnchor just above has already dropped the old anchor.
            _locationCalibration.value = LocationCalibrationStore.load(appContext, vehicle.vin)
            runCatching { ChargeWatch.cancel(appContext) }   // 监测的是上一辆车的充电——换车即停
            VehicleWidget.clearCarCache(appContext)  // 换车立刻丢掉小组件的车图缓存
        }
        // Runs after selectedVin changes, and does nothing when the VIN is unchanged.
        syncCapabilities()
    }

    // 登出会清除车辆身份和会话派生状态。
    suspend fun logout() {
        // StateFlow values are thread-safe, so publishing null status from the IO thread is fine.
        // Capabilities and the saved vehicle list are not reset here.
        withContext(Dispatchers.IO) {
            sessionStore.clear()
            runCatching { TokenStore(appContext).clear() }
            ControlFailure.clearSessionExpired(appContext)
            _status.value = null
            _lastUpdated.value = 0L
            carBitmapCache = null; carBitmapCacheVin = null
            customCarCache = null; customCarCacheVin = null
            _carModelRevision.value = _carModelRevision.value + 1   // 清完缓存 +1 → 车模图片重绘
            // 状态镜像（位置/续航/控车…本机缓存的车况数据）一并清掉——它绑定当前车，登出即无效。
            runCatching { statusPrefs.edit().clear().apply() }
            VehicleLocationStore.clear(appContext)   // 「最后已知位置」是车的位置，绑定身份
            VehiclePlaceMemory.clear()               // 位置名缓存也一并清
            resetLocationAnchor()                    // 位置锚绑定身份——清掉
            LocationCalibrationStore.clear(appContext)
            _locationCalibration.value = LocationCalibration.NONE
            ParkingPhotoStore.clear(appContext)      // 停车照是车的私人数据，绑定身份——清
            ParkingThumbMemory.clear()               // 停车照尺寸记忆也清
            clearOfficialPhoto()                     // 官方相机/录影封面绑定身份——清
            runCatching { ChargeWatch.cancel(appContext) } // 登出即停后台充电监测
            VehicleWidget.clearCarCache(appContext)  // 小组件不再展示已登出车辆的图
            // 重绘小组件，清掉已渲染出来的车况。
            runCatching { VehicleWidget.render(appContext) }
        }
    }

    // 会话过期 → 结束会话。比 logout() 清得少：不清 TokenStore、位置与照片等本地数据。
    suspend fun endExpiredSession() {
        // Besides the data the comment above names, the in-memory car image caches and the
        // published capabilities also survive. After clearing the status, only the widget is
        // redrawn.
        withContext(Dispatchers.IO) {
            sessionStore.clear()
            ControlFailure.clearSessionExpired(appContext)
            _status.value = null
            _lastUpdated.value = 0L
            runCatching { statusPrefs.edit().clear().apply() }
            runCatching { VehicleWidget.render(appContext) }
        }
    }

    // APP 内自更新。
    fun currentVersion(): String = "1.1.33"

    /**
     * The release version the user chose to skip. Comparing it with the offered version is left to
     * callers.
     */
    fun dismissedVersion(): String? =
        updatePrefs.getString("dismissed_version", null)

    fun setDismissedVersion(version: String) {
        updatePrefs.edit().putString("dismissed_version", version).apply()
    }

    /**
     * The current key wins. If only the older day-count key exists, it is converted with
     * UpdateCheckPolicy.fromDays, written under the new key and removed, so the migration happens
     * once.
     */
    fun updateCheckMode(): UpdateCheckMode {
        updatePrefs.getString("auto_check", null)?.let { return UpdateCheckPolicy.fromKey(it) }

        // 旧版按天数保存的设置迁移到新键。
        if (updatePrefs.contains("auto_check_days")) {
            val mode = UpdateCheckPolicy.fromDays(
                updatePrefs.getInt("auto_check_days", UpdateCheckPolicy.DEFAULT.intervalDays),
            )
            updatePrefs.edit()
                .putString("auto_check", mode.key)
                .remove("auto_check_days")
                .apply()
            return mode
        }
        return UpdateCheckPolicy.DEFAULT
    }

    /**
     * The mode is stored by key, which updateCheckMode reads back first.
     */
    fun setUpdateCheckMode(mode: UpdateCheckMode) {
        updatePrefs.edit().putString("auto_check", mode.key).apply()
    }

    /**
     * 0 means no successful check yet. UpdateCheckPolicy.isDue receives this value.
     */
    fun lastUpdateCheckAt(): Long = updatePrefs.getLong("last_check_at", 0L)

    // 按检查模式和上次检查时间判断是否该自动检查更新。
    fun shouldAutoCheckUpdate(now: Long = System.currentTimeMillis()): Boolean =
        UpdateCheckPolicy.isDue(updateCheckMode(), lastUpdateCheckAt(), now)

    /**
     * A failed fetch clears any known update and returns Failed without recording a check time, so
     * an automatic check is due again. If the version comparison throws, the release is treated as
     * not newer.
     */
    suspend fun checkForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
        val info = runCatching { GitHubUpdate.latestRelease() }.getOrNull()
        if (info == null) {
            _updateInfo.value = null
            return@withContext UpdateCheckResult.Failed
        }
        // 记录检查时间。
        updatePrefs.edit().putLong("last_check_at", System.currentTimeMillis()).apply()
        val newer = runCatching { GitHubUpdate.isNewer(info.version, currentVersion()) }.getOrDefault(false)
        if (newer) {
            _updateInfo.value = info
            UpdateCheckResult.Newer(info)
        } else {
            _updateInfo.value = null
            UpdateCheckResult.UpToDate
        }
    }

    /** 用系统默认应用打开外链。返回是否成功。 */
    fun openExternal(url: String): Boolean = runCatching {
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from an application
        // context. Any exception, such as no app handling the URL, gives false.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(i)
        true
    }.getOrDefault(false)

    /** 应用内下载（带进度）APK。 */
    suspend fun downloadUpdate(info: AppUpdateInfo, onProgress: (ApkUpdater.Progress) -> Unit = {}): Result<File> =
        withContext(Dispatchers.IO) {
            // Download exceptions are wrapped in the Result and not thrown, so the callers below
            // can fold them into a message or a false.
            runCatching { ApkUpdater.download(appContext, info, onProgress) }
        }

    /** 以系统应用安装器拉起 APK 安装页。 */
    fun installUpdate(file: File): Boolean = ApkUpdater.install(appContext, file)

    /**
     * Delegates to ApkUpdater. The download message below covers the case where installing unknown
     * apps is not yet allowed.
     */
    fun canInstallUpdate(): Boolean = ApkUpdater.canInstall(appContext)

    /** 下载后拉起安装页，进度按已读/总字节回报。返回安装页是否已拉起。 */
    suspend fun installUpdate(info: AppUpdateInfo, onProgress: (Long, Long) -> Unit): Boolean =
        downloadUpdate(info) { onProgress(it.read, it.total) }.getOrNull()?.let { installUpdate(it) } ?: false

    /** 下载并安装：拉起安装页返回 null，否则返回给用户看的错误。 */
    suspend fun downloadAndInstall(info: AppUpdateInfo, onProgress: (Float?) -> Unit): String? =
        downloadUpdate(info) { onProgress(it.fraction) }.fold(
            onSuccess = { apk ->
                if (installUpdate(apk)) null
                else "安装包已下载，但需要先在系统里允许「安装未知应用」，授权后回来再点一次"
            },
            onFailure = { err -> "下载失败：" + UserMessage.of(err, "网络异常") },
        )

    /** 更新位置校准；有变化时保存、清空位置缓存并重新映射缓存的车况。 */
    fun setLocationCalibration(next: LocationCalibration) {
        // Sanitizing comes first, so two inputs that sanitize to the current value cause no writes
        // or cache clearing.
        val sanitized = LocationCalibrator.sanitize(next)
        if (sanitized == _locationCalibration.value) return
        _locationCalibration.value = sanitized
        // Saved under the selected VIN. The stored last location and the place-name cache are
        // cleared next, because they were computed with the old offset.
        LocationCalibrationStore.save(appContext, session.selectedVin, sanitized)
        VehicleLocationStore.clear(appContext)
        VehiclePlaceMemory.clear()
        // The cached frame is mapped again so the shown coordinates take the new offset without a
        // network request.
        remapCachedStatus()
    }

    /**
     * Unlike loadCachedStatus, this leaves the status alone when nothing is cached or the JSON
     * cannot be parsed, and it does not touch the last-updated time. If mapping itself throws, the
     * status becomes null.
     */
    private fun remapCachedStatus() {
        val raw = runCatching { statusPrefs.getString(statusCacheKey(session.selectedVin), null) }.getOrNull()
        if (raw.isNullOrBlank()) return
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return
        _status.value = runCatching { buildStatus(o, observeCaps = false) }.getOrNull()
    }

    /** 按本地已存的官方停车照给出初始状态。 */
    private fun seedOfficialPhotoStatus(): OfficialPhotoStatus {
        // No selected vehicle, or no stored photo for it, gives Idle.
        val vin = session.selectedVin
        if (vin.isBlank()) return OfficialPhotoStatus.Idle
        if (!OfficialParkingPhotoStore.hasPhoto(appContext, vin)) return OfficialPhotoStatus.Idle
        // The revision goes up even for this seed, so the first Ready status already has a value
        // different from the initial 0.
        officialPhotoRevision++
        val uploadTimeMs = OfficialParkingPhotoStore.uploadTime(appContext, vin)
        return OfficialPhotoStatus.Ready(uploadTimeMs, officialPhotoRevision)
    }

    /** 切换停车照来源并保存，同时清空缩略图缓存。 */
    fun setParkingPhotoSource(source: ParkingPhotoSource) {
        // Choosing the current source again does nothing, which keeps the thumbnail cache.
        if (_parkingPhotoSource.value == source) return
        _parkingPhotoSource.value = source
        parkingPhotoPrefs.edit().putString("parking_photo_source", source.name).apply()
        // Thumbnails are cleared because their remembered sizes came from the previous source.
        ParkingThumbMemory.clear()
    }

    /**
     * 拉取官方停车照片。非强制时每个 VIN 只自动拉取一次，且本地已有照片则跳过。
     */
    suspend fun refreshOfficialPhoto(force: Boolean) {
        // Runs on IO. Each branch below ends by setting _officialPhotoStatus, so the UI always
        // leaves Loading.
        withContext(Dispatchers.IO) {
            val vin = session.selectedVin
            if (vin.isBlank()) {
                _officialPhotoStatus.value = OfficialPhotoStatus.Failed("\u672a\u767b\u5f55")
                return@withContext
            }
            if (!force) {
                // The VIN is marked before the disk check. A stored photo therefore also counts as
                // this VIN's one automatic fetch, and later non-forced calls return at once. Only
                // force, clearOfficialPhoto or a new VIN allow another attempt.
                if (officialAutoFetchVin == vin) return@withContext
                officialAutoFetchVin = vin
                if (OfficialParkingPhotoStore.hasPhoto(appContext, vin)) return@withContext
            }
            _officialPhotoStatus.value = OfficialPhotoStatus.Loading
            val api = LeapmotorApi(session)
            // Query errors that remain after retries become a Failed query with a user-facing
            // message, so the mapping below covers every case.
            val query = runCatching { withNetworkRetry { api.queryParkingPhoto() } }
                .getOrElse { ChassisPhotoQuery.Failed(UserMessage.of(it, "\u7167\u7247\u6ca1\u53d6\u5230\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")) }
            _officialPhotoStatus.value = when (query) {
                is ChassisPhotoQuery.Found -> {
                    // A failed download and a failed save both end as Failed. The revision goes up
                    // only when the photo is actually on disk.
                    val bitmap = runCatching { api.downloadParkingPhotoBitmap(query.photo.secureUrl) }.getOrNull()
                    if (bitmap != null && OfficialParkingPhotoStore.save(appContext, vin, bitmap, query.photo.uploadTimeMs)) {
                        officialPhotoRevision += 1
                        OfficialPhotoStatus.Ready(query.photo.uploadTimeMs, officialPhotoRevision)
                    } else {
                        OfficialPhotoStatus.Failed("\u7167\u7247\u4e0b\u8f7d\u5931\u8d25")
                    }
                }
                ChassisPhotoQuery.Empty -> OfficialPhotoStatus.Empty
                is ChassisPhotoQuery.Unsupported -> OfficialPhotoStatus.Unsupported(query.message)
                is ChassisPhotoQuery.Failed -> OfficialPhotoStatus.Failed(query.message)
            }
        }
    }

    /**
     * Unlike deleteOfficialPhoto, this also resets the auto-fetch marker, so the next non-forced
     * refresh may fetch again. It is used on vehicle change and on logout.
     */
    private fun clearOfficialPhoto() {
        runCatching { OfficialParkingPhotoStore.clear(appContext) }
        OfficialThumbMemory.clear()
        officialAutoFetchVin = null
        _officialPhotoStatus.value = OfficialPhotoStatus.Idle
    }

    /**
     * Removes the photo but keeps the auto-fetch marker, so a non-forced refresh in this process
     * will not download it again.
     */
    fun deleteOfficialPhoto() {
        runCatching { OfficialParkingPhotoStore.delete(appContext) }
        OfficialThumbMemory.clear()
        _officialPhotoStatus.value = OfficialPhotoStatus.Idle
    }

    /**
     * Commands without a comfort target are ignored. A new target replaces any pending one for the
     * same field, so two quick seat-heating taps keep only the last. The merged status is
     * published at once, ahead of any vehicle confirmation.
     */
    private fun rememberComfortTarget(commandName: String) {
        val p = ComfortOptimistic.targetOf(commandName, System.currentTimeMillis()) ?: return
        synchronized(comfortLock) {
            comfortPending = comfortPending.filterNot { it.field == p.field } + p
            val merged = _status.value?.let {
                ComfortOptimistic.merge(it, comfortPending, p.at)
            }
            if (merged != null) _status.value = merged.status // 让 UI 立即显示目标值
        }
    }

    /**
     * 把待定的舒适项乐观目标合并进状态，并用合并结果更新待定列表。
     */
    private fun mergeComfortOptimistic(status: CarStatus): CarStatus = synchronized(comfortLock) {
        // The pending list is replaced by what merge returns, so entries that merge drops stop
        // being applied to later frames.
        val m = ComfortOptimistic.merge(status, comfortPending, System.currentTimeMillis())
        comfortPending = m.pending
        m.status
    }

    /**
     * Keys are per VIN. A blank VIN would give "status_", which cacheStatus refuses to write.
     */
    private fun statusCacheKey(vin: String) = "status_$vin"
    private fun statusTimeKey(vin: String) = "status_time_$vin"

    /**
     * Frames over 256 × 1024 = 262,144 characters are not stored, which leaves any older cached
     * frame and its time in place. Errors are swallowed, because caching must not fail a refresh.
     */
    private fun cacheStatus(vin: String, st: JSONObject) {
        if (vin.isBlank()) return
        runCatching {
            val raw = st.toString()
            if (raw.length <= 256 * 1024) statusPrefs.edit().putString(statusCacheKey(vin), raw).putLong(statusTimeKey(vin), System.currentTimeMillis()).apply()
        }
    }

    /**
     * With no cache, both flows are reset. If the cached JSON cannot be parsed or mapped, the
     * status becomes null but the saved time is still published. The snapshot is updated only on
     * this found path.
     */
    fun loadCachedStatus(vin: String = session.selectedVin) {
        val raw = runCatching { statusPrefs.getString(statusCacheKey(vin), null) }.getOrNull()
        if (raw.isNullOrBlank()) {
            _status.value = null
            _lastUpdated.value = 0L
            return
        }
        val json = runCatching { JSONObject(raw) }.getOrNull()
        _status.value = json?.let { runCatching { buildStatus(it, false) }.getOrNull() }
        _lastUpdated.value = runCatching { statusPrefs.getLong(statusTimeKey(vin), 0L) }.getOrDefault(0L)
        StatusSnapshot.put(_status.value, _lastUpdated.value)
    }

    /**
     * Nothing happens when the published capabilities already belong to the selected VIN.
     * observeCapabilities keeps capabilityVin current when it publishes.
     */
    private fun syncCapabilities() {
        val vin = session.selectedVin
        if (vin == capabilityVin) return
        capabilityVin = vin
        _capabilities.value = loadCapabilities(vin)
    }

    /**
     * A blank VIN, a missing entry and a corrupt entry all give VehicleCapabilities.EMPTY.
     */
    private fun loadCapabilities(vin: String): VehicleCapabilities {
        if (vin.isBlank()) return VehicleCapabilities.EMPTY
        val raw = capabilityPrefs.getString("caps_$vin", null) ?: return VehicleCapabilities.EMPTY
        return runCatching { VehicleCapabilities.fromJson(JSONObject(raw)) }.getOrDefault(VehicleCapabilities.EMPTY)
    }

    // 根据状态帧探测车辆能力，与已知能力合并，有变化才落盘并发布
    private fun observeCapabilities(st: JSONObject) {
        // Detection is skipped without a selected vehicle. The current set comes from the flow
        // when it belongs to this VIN, otherwise from disk, so a merge never mixes in another
        // vehicle's capabilities.
        val vin = session.selectedVin
        if (vin.isBlank()) return
        val current = if (capabilityVin == vin) _capabilities.value else loadCapabilities(vin)
        val detected = VehicleCapabilityDetector.detect(st, session.selectedCarType)
        val merged = VehicleCapabilityDetector.merge(current, detected)
        // Writes and publishes only when the merge changed something, so repeated frames cause no
        // disk writes.
        if (merged != current) {
            capabilityPrefs.edit().putString("caps_$vin", merged.toJson().toString()).apply()
            capabilityVin = vin
            _capabilities.value = merged
        }
    }

    /**
     * A network failure after retries is thrown to the caller. The side recordings below are
     * best-effort. The status is then mapped with capability observation, overlaid with pending
     * comfort targets, cached as the raw frame, published, and passed on to the journal, the
     * charge watcher, the snapshot and the widget.
     */
    suspend fun refreshStatus(): CarStatus = withContext(Dispatchers.IO) {
        val api = LeapmotorApi(session)
        val st = withNetworkRetry { api.getVehicleState() }
        runCatching {
            val ctx = appContext
            val tok = TokenStore(ctx)
            FuelLogStore(ctx).record(
                System.currentTimeMillis(),
                st.opt("fuelLiter")?.toString()?.toDoubleOrNull(),
                st.opt("totalMileage")?.toString()?.toDoubleOrNull(),
                st.opt("fuelSoc")?.toString()?.toDoubleOrNull(),
            )
            VoltHistory(ctx).add(st.opt("batteryVoltage")?.toString()?.toDoubleOrNull())
            // The stored AC flag is set only when acSwitch parses as an integer, and any nonzero
            // value counts as on.
            st.opt("acSwitch")?.toString()?.toIntOrNull()?.let { tok.acOn = it != 0 }
        }
        // refreshFuelCycle switches to IO itself. Its failures are ignored so they cannot block
        // the status refresh.
        runCatching { refreshFuelCycle() }
        val status = mergeComfortOptimistic(buildStatus(st))
        // The raw frame is cached, not the merged status, so optimistic comfort targets are never
        // written to disk.
        cacheStatus(session.selectedVin, st)
        _status.value = status
        _lastUpdated.value = System.currentTimeMillis()
        runCatching {
            // Journal and charge-watch errors are swallowed, so the status is still returned and
            // published.
            journal.observeChargeCycle(status.chargeState, status.soc, OwnershipStats.kmFromText(status.totalMileage))
            com.garvibex.app.journal.ChargeWatch.reschedule(appContext, status.chargeState, status.chargeRemainMinutes)
        }
        StatusSnapshot.put(status, _lastUpdated.value)
        runCatching { com.garvibex.app.widget.VehicleWidget.render(appContext, this@AppRuntime) }
        status
    }

    // ---- 里程与能耗：按车缓存 ----
    private fun energyCacheKey(vin: String) = "energy_$vin"

    /**
     * A missing entry and unreadable JSON both publish null.
     */
    fun loadCachedMileageEnergy(vin: String = session.selectedVin) {
        val raw = runCatching { energyPrefs.getString(energyCacheKey(vin), null) }.getOrNull()
        _mileageEnergy.value = if (raw.isNullOrBlank()) {
            null
        } else {
            runCatching { MileageEnergySummary.fromJson(JSONObject(raw)) }.getOrNull()
        }
    }

    /**
     * Results count as fresh for 15 minutes. For example, a summary captured 10 minutes ago is
     * returned without a request unless force is set. When offline, the current value is returned
     * unchanged.
     */
    suspend fun refreshMileageEnergy(force: Boolean = false): MileageEnergySummary? = withContext(Dispatchers.IO) {
        val vin = session.selectedVin
        if (vin.isBlank()) return@withContext null
        var current = _mileageEnergy.value
        if (!force && current != null && System.currentTimeMillis() - current.capturedAt < MILEAGE_ENERGY_TTL_MS) {
            return@withContext current
        }
        // This check comes after the freshness test, so a fresh cache is returned even while
        // offline.
        if (!isNetworkAvailable()) return@withContext current

        val api = LeapmotorApi(session)
        runCatching {
            // The lifetime and recent requests fail independently. Each successful parse is folded
            // into the running summary through refreshedBy, or becomes the summary when none
            // exists yet.
            withNetworkRetry { api.getMileageEnergy() }
        }.getOrNull()?.let { resp ->
            MileageEnergyParser.parseLifetime(resp)?.let { current = current?.refreshedBy(it) ?: it }
        }
        runCatching {
            withNetworkRetry { api.getRecentMileageEnergy() }
        }.getOrNull()?.let { resp ->
            MileageEnergyParser.parseRecent(resp)?.let { current = current?.refreshedBy(it) ?: it }
        }
        // Publishes and persists only when the combined summary has some data. The return value is
        // current even when it was not published.
        current?.takeIf { it.hasAny }?.let { latest ->
            _mileageEnergy.value = latest
            runCatching { energyPrefs.edit().putString(energyCacheKey(vin), latest.toJson().toString()).apply() }
        }
        current
    }

    // ---- 每周能耗（按车缓存） ----
    private fun weeklyEnergyCacheKey(vin: String) = "weekly_$vin"

    /**
     * Mirrors loadCachedMileageEnergy for the weekly data key.
     */
    fun loadCachedWeeklyEnergy(vin: String = session.selectedVin) {
        val raw = runCatching { energyPrefs.getString(weeklyEnergyCacheKey(vin), null) }.getOrNull()
        _weeklyEnergy.value = if (raw.isNullOrBlank()) {
            null
        } else {
            runCatching { WeeklyEnergyData.fromJson(JSONObject(raw)) }.getOrNull()
        }
    }

    /** 拉取周能效数据，15 分钟内视为新鲜。force=true 跳过新鲜度检查。
     *  请求前检查网络可用性，无网络时返回已有缓存。 */
    suspend fun refreshWeeklyEnergy(force: Boolean): WeeklyEnergyData? = withContext(Dispatchers.IO) {
        val vin = session.selectedVin
        if (vin.isBlank()) return@withContext null
        val cached = _weeklyEnergy.value
        val now = System.currentTimeMillis()
        // Uses the same 15-minute window as mileage energy.
        if (!force && cached != null && now - cached.capturedAt < MILEAGE_ENERGY_TTL_MS) return@withContext cached

        // 无网络时保守返回已有缓存，绝不覆盖或更新 capturedAt
        if (!isNetworkAvailable()) {
            return@withContext cached
        }

        val api = LeapmotorApi(session)
        var combined: WeeklyEnergyData? = null

        // 1. 排名接口 (best-effort)
        val rankJson = runCatching { withNetworkRetry { api.getLastNWeeks100kmEcAndRank() } }.getOrNull()
        // The rank result starts the combined data. If it fails, the composition result below can
        // still start it.
        if (rankJson != null) {
            runCatching { WeeklyEnergyParser.parseRank(rankJson) }.getOrNull()?.let { rank ->
                combined = WeeklyEnergyData(rank = rank)
            }
        }

        // 2. 组成接口 (best-effort，失败不影响已获取的排名数据)
        runCatching { withNetworkRetry { api.getLastWeekEc() } }.getOrNull()
            ?.let { json ->
                runCatching { WeeklyEnergyParser.parseComposition(json) }.getOrNull()
            }?.let { comp ->
                combined = combined?.copy(composition = comp)
                    ?: WeeklyEnergyData(composition = comp)
            }

        // A capture time is set only when something was fetched this round. A fetch that returned
        // nothing leaves combined null.
        combined = combined?.copy(capturedAt = now)
        // 与已有缓存合并；本次未取到任何数据时保留已有缓存
        val merged = combined?.let { cached?.merge(it) ?: it } ?: cached
        if (merged?.hasAny == true) {
            _weeklyEnergy.value = merged
            runCatching {
                energyPrefs.edit().putString(weeklyEnergyCacheKey(vin), merged.toJson().toString()).apply()
            }
        }
        merged
    }

    /**
     * 重载本地加油锚点与统计。
     * 全部读自本机 [FuelLogStore]，离线可用。
     */
    suspend fun refreshFuelCycle() = withContext(Dispatchers.IO) {
        // An unreadable fuel log is treated as empty, and the statistics below are then computed
        // from no samples.
        val log = runCatching { FuelLogStore(appContext).samples() }.getOrDefault(emptyList())
        // A persisted anchor wins over one inferred from the last refuel. The inferred anchor is
        // saved only when none is stored, so later refuels do not move a stored anchor.
        // restartFuelCycle replaces it.
        val persisted = fuelAnchorStore.load()
        val lastRefuel = FuelCycle.lastRefuelAnchor(log)
        val anchor = persisted ?: lastRefuel
        // 无已存锚点时，将加油推断出的锚点落盘
        if (persisted == null && lastRefuel != null) {
            fuelAnchorStore.save(lastRefuel)
        }
        _fuelAnchor.value = anchor
        _fuelComposition.value = FuelCycle.lastWeekComposition(log)
        _fuelTrend.value = FuelCycle.weeklyTrend(log)
    }

    /** 以当前累计 km 与当前燃油 SoC 落一个新锚点。返回是否成功锚定。 */
    fun restartFuelCycle(totalKm: Double?, fuelPercent: Int?): Boolean {
        // Missing or non-positive mileage is rejected. For example, 0.0 km returns false and the
        // stored anchor stays.
        if (totalKm == null || totalKm <= 0) return false
        val anchor = FuelCycle.FuelAnchor(
            km = totalKm,
            at = System.currentTimeMillis(),
            fuelPercent = fuelPercent
        )
        fuelAnchorStore.save(anchor)
        _fuelAnchor.value = anchor
        return true
    }

    /**
     * Maps one raw status frame into CarStatus by reading named keys with numeric-key fallbacks.
     * The manual power-type override takes part in choosing the range text. observeCaps is false
     * for cached, remapped and verification frames, so only live refreshes teach the capability
     * store.
     */
    private fun buildStatus(st: JSONObject, observeCaps: Boolean = true): CarStatus {
        val electricRange = VehicleStatusMapper.electricRange(st)
        val fuelRange = VehicleStatusMapper.fuelRange(st)
        val pt = session.selectedCarType
        val overridePt = _powerTypeOverride.value
        // Both flags take the frame, the manual override and the account car type, so an override
        // changes which range is shown.
        val isRangeExtender = VehiclePowerTypeResolver.isRangeExtender(st, overridePt, pt)
        val isFuelOnly = VehiclePowerTypeResolver.isFuelOnly(st, overridePt, pt)
        // 增程车优先综合续航，纯油车优先燃油续航，其余使用剩余续航
        val rangeText = when {
            // For example, a range-extender frame without a combined range falls back to the
            // remaining range computed with the override's status power type.
            isRangeExtender -> VehicleStatusMapper.combinedRange(st)
                ?: VehicleStatusMapper.remainingRange(st, pt, overridePt.toStatusPowerType())
            isFuelOnly -> VehicleStatusMapper.fuelRange(st)
                ?: VehicleStatusMapper.remainingRange(st, pt, overridePt.toStatusPowerType())
            else -> VehicleStatusMapper.remainingRange(st, pt, overridePt.toStatusPowerType())
        }
        // Parsed once here and reused for the target temperature, wind level, recirculation,
        // position and mode fields.
        val ac = parseAcSetting(st)
        // pick returns the first key that is present. For example, a frame with only
        // "chargeVoltage" uses that value. Voltage and current feed both the displayed values and
        // the power estimate below.
        val voltage = pick(st, "batteryVoltage", "1177", "chargeVoltage", "bmsVoltage")
        val current = pick(st, "batteryCurrent", "1178", "chargeCurrent", "bmsCurrent")
        // Besides coordinates, this updates the location anchor on disk, and it does so for cached
        // and remapped frames too.
        val loc = resolveLocation(st)
        return CarStatus(
            soc = VehicleStatusMapper.soc(st),
            range = rangeText,
            electricRange = electricRange,
            fuelRange = fuelRange,
            fuelSoc = VehicleStatusMapper.fuelSocPercent(st),
            isRangeExtender = isRangeExtender,
            isFuelOnly = isFuelOnly,
            engineOn = st.opt("engineStatus")?.toString()?.trim()?.let {
                // Text and numeric codes share one table. Any unlisted value, such as "4", gives
                // null instead of a guess.
                when (it) {
                    "running", "on", "1", "2" -> true
                    "off", "0", "3" -> false
                    else -> null
                }
            },
            coolantTemp = numText(st.opt("coolantTemp")),
            avgFuel = numText(st.opt("avgFuel")),
            rangeStandard = when (st.opt("rangeMode")?.toString()?.trim()) {
                "0" -> "CLTC"
                "1" -> "WLTC"
                else -> null
            },
            totalMileage = st.opt("totalMileage")?.toString()?.takeIf { it.isNotEmpty() },
            interiorTemp = st.opt("interiorTemp")?.toString()?.takeIf { it.isNotEmpty() },
            locked = VehicleSignals.locked(st),
            acOn = parseAcOn(st),
            tires = parseTires(st),
            latitude = loc.latitude,
            longitude = loc.longitude,
            locationHint = loc.hint,
            locationSeenAt = loc.seenAt,
            locationSource = loc.source,
            // AC runtime state
            acTargetTemp = ac["temperature"],
            // 1941 风速 / 1943 循环 / 1945 前风窗除雾 / position=wshld 驱动除霜
            acWindLevel = AcLiveState.windLevel(pick(st, "acAirVolume", "1941"), ac["windlevel"]),
            acCircle = AcLiveState.circle(
                pick(st, "recirculationMode", "1943"),
                when (ac["circle"]) { "0", "out" -> "外循环"; "1", "in" -> "内循环"; else -> null }
            ),
            acPosition = ac["position"]?.trim()?.takeIf { it == "all" || it == "wshld" },
            acMode = ac["mode"]?.trim()?.takeIf { it in Commands.AC_MODES },
            windshieldDefrost = VehicleSignals.bool(pick(st, "windshieldDefrost", "1945")),
            // 其他车辆状态
            trunkOpen = parseTrunkOpen(st),
            windowOpen = parseWindowOpen(st, pt),
            sunshadeOpen = parseSunshadeOpen(st),
            drivingStatus = parseDrivingStatus(st),
            speed = st.opt("speed")?.toString()?.trim()?.takeIf { it.isNotEmpty() },
            gearStatus = formatGear(st.opt("gearStatus")),
            isDriving = runCatching { VehicleSignals.isDriving(st) }.getOrNull(),
            isShutDown = VehicleHomeStatus.isVehicleShutDown(
                keyOff = st.opt("bcmKeyPositionOn3"),
                state = st.opt("vehicleState"),
                parkingBrake = st.opt("parkingBrakeState"),
                locked = VehicleSignals.locked(st),
                gear = formatGear(st.opt("gearStatus"))
            ),
            chargeState = ChargeStatus.state(st),
            healthyChargeEnabled = parseOnOff(pick(st, "healthyChargeEnabled", "48")),
            // 充电状态
            chargingPower = formatValue(pick(st, "chargingPower", "chargePower", "chargePowerKw"), "kW")
                ?: ChargeStatus.electricalPower(voltage, current),
            chargeTimeLeft = parseChargeTimeLeft(st),
            chargeRemainMinutes = pick(st, "chargeRemainTime", "1200")?.toString()?.trim()?.toIntOrNull()?.takeIf { it >= 0 },
            chargeVoltage = formatValue(voltage, "V"),
            chargeCurrent = formatValue(absoluteCurrent(current), "A"),
            batteryTemp = formatValue(pick(st, "minBatteryTemp", "1182", "batteryTemp", "batteryTemperature", "packTemp"), "°C"),
            // 其他车辆状态
            sunroofOpen = parseSunroofOpen(st),
            frunkOpen = parseFrunkOpen(st),
            sentryOn = parseSentryOn(st),
            batteryPreheatOn = BatteryPreheatState.fromRaw(pick(st, "batteryThermalRequest", "1186")),
            doors = parseDoors(st),
            charging = parseCharging(st),
            chargeCableConnected = parseChargeCableConnected(st),
            seatHeating = SeatLevels(
                driver = seatLevel(st, "driverSeatHeating", "2100"),
                passenger = seatLevel(st, "passengerSeatHeating", "2118"),
                leftRear = seatLevel(st, "leftRearSeatHeating", "1879"),
                rightRear = seatLevel(st, "rightRearSeatHeating", "1880")
            ),
            seatVentilation = SeatLevels(
                driver = seatLevel(st, "driverSeatVentilation", "2101"),
                passenger = seatLevel(st, "passengerSeatVentilation", "2119"),
                leftRear = seatLevel(st, "leftRearSeatVentilation", "3727"),
                rightRear = seatLevel(st, "rightRearSeatVentilation", "3728")
            ),
            // steeringWheelHeating clamp 到 0-2：0=关, 1=1档, 2 表示 >=2 的值
            steeringWheelHeating = seatLevel(st, "steeringWheelHeating", "1816")?.coerceIn(0, 2),
            rearviewMirrorHeating = parseOnOff(pick(st, "rearviewMirrorHeating", "49", "50")),
            fridge = parseFridge(st)
        ).also {
            // Capability observation runs after the status object is built.
            if (observeCaps) observeCapabilities(st)
        }
    }

    /**
     * One entry per wheel, in left-front, right-front, left-rear, right-rear order. A wheel is
     * left out when none of its pressure, temperature or alarm keys is present.
     */
    private fun parseTires(st: JSONObject): List<TireInfo> {
        val wheels = listOf(
            Triple("左前", "leftFrontTirePressure", "leftFrontTirePressureState"),
            Triple("右前", "rightFrontTirePressure", "rightFrontTirePressureState"),
            Triple("左后", "leftRearTirePressure", "leftRearTirePressureState"),
            Triple("右后", "rightRearTirePressure", "rightRearTirePressureState")
        )
        return wheels.mapNotNull { (name, pressureKey, stateKey) ->
            val bar = formatPressureKpa(st.opt(pressureKey))
            // For example, "leftFrontTirePressure" becomes "leftFrontTire", so the temperature
            // keys tried are "leftFrontTireTemperature", "leftFrontTireTemp",
            // "leftFrontTireTireTemperature" and "leftFrontTireTireTemp", in that order.
            val base = pressureKey.removeSuffix("Pressure")
            val temp = listOf(
                "${base}Temperature",
                "${base}Temp",
                "${base}TireTemperature",
                "${base}TireTemp"
            ).firstNotNullOfOrNull { key -> formatValue(st.opt(key), "°C") }
            // A missing or unreadable alarm flag counts as no alarm. A present state key still
            // makes the wheel appear.
            val alarm = optBool(st, stateKey) ?: false
            if (bar != null || temp != null || st.opt(stateKey) != null) {
                TireInfo(name, bar, temp, alarm)
            } else null
        }
    }

    /**
     * The named signal is preferred and the numeric key is a fallback. TrunkStateMapper turns
     * anything it cannot read into UNKNOWN, which maps to null.
     */
    private fun parseTrunkOpen(st: JSONObject): Boolean? =
        when (TrunkStateMapper.fromSignal(st.opt("bbcmBackDoorStatus") ?: st.opt("1281"))) {
            TrunkState.OPEN -> true
            TrunkState.CLOSED -> false
            TrunkState.UNKNOWN -> null
        }

    /**
     * Null when the frame has no window telemetry for this car type. Otherwise any open window
     * label means open.
     */
    private fun parseWindowOpen(st: JSONObject, carType: String): Boolean? {
        if (!VehicleSignals.hasWindowTelemetry(st, carType)) return null
        return VehicleSignals.openWindowLabels(st, carType).isNotEmpty()
    }

    /**
     * The roof opening decides whenever it is present. For example, roof 0 with sunroof 30 gives
     * false, because the sunroof is read only when the roof value is missing.
     */
    private fun parseSunshadeOpen(st: JSONObject): Boolean? {
        val roof = percentValue(st, "roofOpening", "1724")
        val sunroof = percentValue(st, "sunroofOpening", "1718")
        return roof?.let { it > 0 }
            ?: sunroof?.let { it > 0 }
    }

    /**
     * Any opening above 0 percent counts as open, and a missing or non-numeric value gives null.
     */
    private fun parseSunroofOpen(st: JSONObject): Boolean? {
        val opening = percentValue(st, "sunroofOpening", "1718")
        return opening?.let { it > 0 }
    }

    /**
     * Text is lowercased before matching, so "OPEN" and "Closed" are accepted. Unknown values give
     * null.
     */
    private fun parseFrunkOpen(st: JSONObject): Boolean? {
        val raw = pick(st, "bbcmFrontDoorStatus", "frunkStatus", "frontDoorStatus", "frontTrunkStatus")
        return when (raw?.toString()?.trim()?.lowercase()) {
            "1", "true", "open", "opened" -> true
            "0", "false", "close", "closed" -> false
            else -> null
        }
    }

    /** 车门：没有任何上报信号时返回 null。 */
    private fun parseDoors(st: JSONObject): DoorStates? {
        // Each door tries its named signal first and then a numeric key. The hood checks two named
        // and two numeric keys.
        val result = DoorStates(
            driver = parseOnOff(pick(st, "lbcmDriverDoorStatus", "1277")),
            passenger = parseOnOff(pick(st, "rbcmDriverDoorStatus", "1278")),
            leftRear = parseOnOff(pick(st, "lbcmLeftRearDoorStatus", "1279")),
            rightRear = parseOnOff(pick(st, "rbcmRightRearDoorStatus", "1280")),
            hood = parseOnOff(pick(st, "hoodStatus", "fbcmHoodStatus", "1282", "1276"))
        )
        // Returns null instead of a DoorStates with every value unknown, so the UI can hide the
        // section.
        return if (result.hasAnySignal) result else null
    }

    /**
     * The first present key among the four sentry names decides, through parseOnOff.
     */
    private fun parseSentryOn(st: JSONObject): Boolean? =
        parseOnOff(pick(st, "sentryMode", "sentryStatus", "sentrySwitch", "sentry"))

    /**
     * Both "1" and "2" count as charging. Unknown values give null, not false.
     */
    private fun parseCharging(st: JSONObject): Boolean? =
        when (pick(st, "chargingStatus", "chargeStatus", "chargingState", "chargeState")?.toString()?.trim()?.lowercase()) {
            "1", "2", "true", "charging", "charge" -> true
            "0", "false", "stop", "idle", "not_charging" -> false
            else -> null
        }

    /**
     * A direct cable signal wins. Otherwise the answer is inferred from the charge state and the
     * AC and DC input signals, and the result is null only when all three are missing.
     */
    private fun parseChargeCableConnected(st: JSONObject): Boolean? {
        val direct = when (pick(st, "chargeGunStatus", "gunStatus", "chargeCableStatus", "chargeConnectorStatus")?.toString()?.trim()?.lowercase()) {
            "1", "2", "true", "connected" -> true
            "0", "false", "disconnected" -> false
            else -> null
        }
        if (direct != null) return direct
        val state = ChargeStatus.state(st)
        if (state == null && st.opt("acInputSlowCharge") == null && st.opt("dcInputFastCharge") == null) {
            return null
        }
        return ChargeStatus.gunConnected(
            st.opt("acInputSlowCharge"),
            st.opt("dcInputFastCharge"),
            state
        )
    }

    /**
     * Values are parsed as decimals, cut toward zero and clamped to 0..3. For example, "2.7" gives
     * 2, "5" gives 3 and "-1" gives 0. Non-numeric text gives null.
     */
    private fun seatLevel(st: JSONObject, vararg keys: String): Int? {
        val raw = keys.firstNotNullOfOrNull { st.opt(it) } ?: return null
        return raw.toString().trim().toDoubleOrNull()?.toInt()?.coerceIn(0, 3)
    }

    /**
     * Returns null when none of the status, temperature, mode or style signals is present. The
     * temperature is truncated to a whole number, for example "4.8" gives 4.
     */
    private fun parseFridge(st: JSONObject): FridgeSnapshot? {
        val statusRaw = pick(st, "fridgeStatus", "fridgeEnable", "fridgeSwitch", "fridgeOn")
        val tempRaw = pick(st, "fridgeTemp", "fridgeSetTemp", "fridgeTargetTemp")
        val modeRaw = pick(st, "fridgeMode")
        val styleRaw = pick(st, "fridgeStyle")
        val statusOn = when (statusRaw?.toString()?.trim()?.lowercase()) {
            "1", "true", "on" -> true
            "0", "false", "off" -> false
            else -> null
        }
        if (statusOn == null && tempRaw == null && modeRaw == null && styleRaw == null) return null
        return FridgeSnapshot(
            enabled = statusOn,
            mode = FridgeMode.fromSignal(modeRaw?.toString()?.trim()?.toIntOrNull()),
            style = FridgeStyle.fromSignal(styleRaw?.toString()?.trim()?.toIntOrNull()),
            temp = tempRaw?.toString()?.trim()?.toDoubleOrNull()?.toInt()
        )
    }

    /**
     * The detailed driving state from gear, speed, driving flag and shutdown is preferred. Only
     * when that yields nothing does vehicleState decide, where 0 and 1 have labels and other
     * values give null.
     */
    private fun parseDrivingStatus(st: JSONObject): String? {
        val gear = formatGear(st.opt("gearStatus"))
        val shutDown = VehicleHomeStatus.isVehicleShutDown(
            st.opt("bcmKeyPositionOn3"),
            st.opt("vehicleState"),
            st.opt("parkingBrakeState"),
            VehicleSignals.locked(st),
            gear
        )
        val state = VehicleHomeStatus.resolveDetailedDrivingState(
            gear = gear,
            speed = st.opt("speed")?.toString(),
            isDriving = runCatching { VehicleSignals.isDriving(st) }.getOrNull(),
            shutDown = shutDown
        )
        if (state != null) return state.label
        return when (st.opt("vehicleState")?.toString()?.trim()?.toIntOrNull()) {
            0 -> "已驻车"
            1 -> "已启动"
            else -> null
        }
    }

    /**
     * JSON null and empty text give null. Numeric codes 0 to 3 map to P, R, N and D. Any other
     * value is returned as sent, so an unfamiliar gear still shows.
     */
    private fun formatGear(value: Any?): String? {
        val raw = value?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return when (raw.uppercase()) {
            "P", "0", "停车", "驻车", "PARK" -> "P"
            "R", "1", "倒车", "REVERSE" -> "R"
            "N", "2", "空挡", "NEUTRAL" -> "N"
            "D", "3", "前进", "DRIVE" -> "D"
            else -> raw
        }
    }

    /**
     * JSONObject.opt returns null only for missing keys. An explicit JSON null comes back as
     * JSONObject.NULL and ends the search, which is why the parsers check for NULL.
     */
    private fun pick(st: JSONObject, vararg keys: String): Any? = keys.firstNotNullOfOrNull { st.opt(it) }

    /**
     * Numeric minutes become hours and minutes. For example, 135 gives "2 小时 15 分", 120 gives "2
     * 小时" and 45 gives "45 分钟". A decimal such as "12.9" is cut to 12. Non-numeric text is shown
     * as sent after trimming.
     */
    private fun parseChargeTimeLeft(st: JSONObject): String? {
        val raw = listOf("chargeTimeLeft", "chargeTimeRemaining", "remainingChargeTime", "chargeRemainTime")
            .firstNotNullOfOrNull { st.opt(it) } ?: return null
        val minutes = raw.toString().toDoubleOrNull()?.toLong()
        return when {
            minutes == null -> raw.toString().trim().ifEmpty { null }
            minutes >= 60 -> "${minutes / 60} 小时${if (minutes % 60 == 0L) "" else " ${minutes % 60} 分"}"
            else -> "$minutes 分钟"
        }
    }

    /**
     * A trailing percent sign is allowed. For example, "35%" gives 35.0 and "abc" gives null.
     */
    private fun percentValue(st: JSONObject, namedKey: String, numericKey: String): Double? {
        val raw = st.opt(namedKey) ?: st.opt(numericKey) ?: return null
        return raw.toString().trim().removeSuffix("%").toDoubleOrNull()
    }

    /**
     * The candidate pair comes from VehicleLocationDomain. Calibration shifts only the returned
     * coordinates, and the anchor is tracked on the raw ones. An invalid pair keeps the raw
     * values, which may be null, with anchor time 0 and no source label.
     */
    private fun resolveLocation(st: JSONObject): ResolvedLocation {
        val values = HashMap<String, Any?>().apply {
            st.keys().forEach { put(it, st.opt(it)) }
        }
        val candidate = VehicleLocationDomain.selectUsable(values)
        val rawLat = candidate.pair.latitude?.toString()?.toDoubleOrNull()
        val rawLon = candidate.pair.longitude?.toString()?.toDoubleOrNull()
        val valid = VehicleLocationRules.isValid(rawLat, rawLon)
        val offset = if (valid) {
            LocationCalibrator.apply(rawLat!!, rawLon!!, _locationCalibration.value)
        } else null
        // Without a valid pair there is no offset, so the raw values pass through unchanged.
        val lat = offset?.first ?: rawLat
        val lon = offset?.second ?: rawLon
        val diagnostic = VehicleLocationDiagnostics.describe(values)
        val anchorSince = if (valid) {
            trackLocationAnchor(rawLat!!, rawLon!!, System.currentTimeMillis())
        } else 0L
        val sourceLabel = if (valid) {
            VehicleLocationDiagnostics.describeSource(values)
        } else null
        return ResolvedLocation(lat, lon, diagnostic, anchorSince, sourceLabel)
    }

    /**
     * The anchor is loaded from disk on first use. It is saved only when LocationAnchorRule starts
     * a new anchor, detected by a changed since time, so steady frames do not write to disk. A
     * null rule result gives 0.
     */
    private fun trackLocationAnchor(lat: Double, lon: Double, now: Long): Long {
        if (!locationAnchorLoaded) {
            locationAnchor = VehicleLocationAnchorStore.load(appContext)
            locationAnchorLoaded = true
        }
        val before = locationAnchor
        val next = LocationAnchorRule.next(before, lat, lon, now) ?: return 0L
        if (before == null || next.since != before.since) {
            VehicleLocationAnchorStore.save(appContext, next)
        }
        locationAnchor = next
        return next.since
    }

    /**
     * The loaded flag is set to true so the cleared anchor is not read back from disk on the next
     * frame.
     */
    private fun resetLocationAnchor() {
        locationAnchor = null
        locationAnchorLoaded = true
        VehicleLocationAnchorStore.save(appContext, null)
    }

    /**
     * The switch signal wins. Otherwise the "operate" field of the AC setting decides, with the
     * listed on and off words and null when the field is absent.
     */
    private fun parseAcOn(st: JSONObject): Boolean? {
        val switch = parseOnOff(pick(st, "acSwitch", "1938"))
        if (switch != null) return switch
        val acSetting = parseAcSetting(st)
        val operate = acSetting["operate"]?.trim()?.lowercase()
        return when (operate) {
            "1", "on", "start" -> true
            "0", "off", "stop", "false" -> false
            null -> null
            else -> operate !in listOf("0", "off", "stop", "false")
        }
    }

    /**
     * The setting may come as a nested object or as a JSON string. JSON nulls are dropped and the
     * other values are turned into strings. Unreadable input gives an empty map.
     */
    private fun parseAcSetting(st: JSONObject): Map<String, String> {
        val raw = st.opt("acSetting") ?: st.opt("2183") ?: return emptyMap()
        val o = raw as? JSONObject ?: runCatching { JSONObject(raw.toString()) }.getOrNull() ?: return emptyMap()
        val out = HashMap<String, String>()
        for (k in o.keys()) {
            val v = o.opt(k)
            if (v != null && v != JSONObject.NULL) out[k] = v.toString()
        }
        return out
    }

    /** Format a raw kPa tire-pressure value as a whole number, or null. */
    private fun formatPressureKpa(raw: Any?): String? = TirePressure.formatKpa(raw)

    // ---- Formatting helpers ----

    /** Numeric portion of a value such as "max 4300 rpm", or null. */
    private fun numText(raw: Any?): String? {
        // For example, 4300.0 gives "4300", 12.34 gives "12.3" and "max 4300 rpm" gives "4300".
        // Text without a number gives null.
        if (raw == null || raw == JSONObject.NULL) return null
        val s = if (raw is Number) {
            // Whole numbers print without a decimal point (4300, not 4300.0),
            // fractional kept to one place.
            val d = raw.toDouble()
            if (d % 1.0 == 0.0) d.toLong().toString() else String.format("%.1f", d)
        } else {
            raw.toString().trim()
        }
        if (s.isEmpty()) return null
        return Regex("""-?\d+(\.\d+)?""").find(s)?.value
    }

    /** The value as text followed by [unit], or null. */
    private fun formatValue(raw: Any?, unit: String): String? {
        // Numbers are formatted as in numText and text is trimmed. For example, 380.0 with "V"
        // gives "380 V". Empty text gives null.
        if (raw == null || raw == JSONObject.NULL) return null
        val s = if (raw is Number) {
            // Whole-number formatting as in numText.
            val d = raw.toDouble()
            if (d % 1.0 == 0.0) d.toLong().toString() else String.format("%.1f", d)
        } else {
            raw.toString().trim()
        }
        return if (s.isNotEmpty()) "$s $unit" else null
    }

    /** Strip an "A" unit suffix and a minus sign, giving the magnitude as a Double, else the raw value. */
    private fun absoluteCurrent(raw: Any?): Any? {
        // For example, "-12.5A" gives 12.5 and 8 gives 8.0. Text that still is not numeric after
        // stripping is returned as sent, so formatValue shows it unchanged.
        if (raw == null || raw == JSONObject.NULL) return null
        val s = raw.toString().trim().removeSuffix("A").trim().removePrefix("-").trim()
        return s.toDoubleOrNull() ?: raw
    }

    /** Coerce a JSONObject value that may arrive as bool, number or "1"/"0" string. */
    private fun optBool(o: JSONObject, key: String): Boolean? {
        // Strings count as true only for "1" or "true" in any case. Every other string is false,
        // and unsupported types give null.
        val v = o.opt(key) ?: return null
        if (v == JSONObject.NULL) return null
        return when (v) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v == "1" || v.equals("true", ignoreCase = true)
            else -> null
        }
    }

    /**
     * The trimmed car type string from the session.
     */
    fun vehicleModel(): String = session.selectedCarType.trim()

    /** The user's registered cars. */
    fun vehicles(): List<Vehicle> = sessionStore.loadVehicles()

    // ---- Appearance / title overrides ----

    fun lightThemeId(): String =
        ThemeResolver.safeLight(
            namingPrefs.getString(LIGHT_THEME_KEY, null)
                ?: namingPrefs.getString(LEGACY_SEASON_THEME_KEY, null).orEmpty(),
        ).id

    /**
     * The id is resolved before saving, so an unknown id is stored as whatever
     * ThemeResolver.safeLight picks.
     */
    fun setLightThemeId(id: String) {
        val resolved = ThemeResolver.safeLight(id)
        namingPrefs.edit().putString(LIGHT_THEME_KEY, resolved.id).apply()
    }

    /**
     * Falls back from the dark key to the older night key and then the older season key. Whatever
     * is found goes through safeDark.
     */
    fun darkThemeId(): String =
        ThemeResolver.safeDark(
            namingPrefs.getString(DARK_THEME_KEY, null)
                ?: namingPrefs.getString(LEGACY_NIGHT_THEME_KEY, null)
                ?: namingPrefs.getString(LEGACY_SEASON_THEME_KEY, null).orEmpty(),
        ).id

    /**
     * Saved only under the current dark key. The older keys are left alone and are read only while
     * the current one is missing.
     */
    fun setDarkThemeId(id: String) {
        val resolved = ThemeResolver.safeDark(id)
        namingPrefs.edit().putString(DARK_THEME_KEY, resolved.id).apply()
    }

    // ---- Custom wallpapers ----

    val customBackdrop: State<CustomBackdropState>
        get() = _customBackdrop

    // The stored backdrops' versions and the accents extracted from the wallpapers.
    private fun readCustomBackdropState(): CustomBackdropState = CustomBackdropState(
        day = CustomBackdropStore.version(appContext, CustomBackdropKind.WALLPAPER_DAY),
        night = CustomBackdropStore.version(appContext, CustomBackdropKind.WALLPAPER_NIGHT),
        ownership = CustomBackdropStore.version(appContext, CustomBackdropKind.OWNERSHIP),
        lightAccent = namingPrefs.getInt(ACCENT_LIGHT_KEY, 0),
        darkAccent = namingPrefs.getInt(ACCENT_DARK_KEY, 0),
    )

    /**
     * Checks the store on disk, not the in-memory cache.
     */
    fun hasCustomBackdrop(kind: CustomBackdropKind): Boolean = CustomBackdropStore.exists(appContext, kind)

    /** The cached backdrop for [kind], or null when it is not loaded or was recycled. */
    fun cachedCustomBackdrop(kind: CustomBackdropKind): Bitmap? =
        synchronized(customBackdropCache) { customBackdropCache[kind] }?.takeUnless { it.isRecycled }

    /**
     * Runs on IO. A cached bitmap that is not recycled is returned directly, otherwise the file is
     * decoded and cached. The map keeps at most two bitmaps, so loading a third kind evicts the
     * one used least recently.
     */
    suspend fun customBackdrop(kind: CustomBackdropKind): Bitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        cachedCustomBackdrop(kind) ?: CustomBackdropStore.load(appContext, kind)?.also {
            synchronized(customBackdropCache) { customBackdropCache[kind] = it }
        }
    }

    /**
     * Persist the backdrop the user picked for [kind]; false when the save fails.
     *
     * Saving a wallpaper also takes its accent from the picture.
     */
    suspend fun saveCustomBackdrop(kind: CustomBackdropKind, bitmap: Bitmap): Boolean {
        // A failed save returns false before the cache or the published state changes.
        if (!CustomBackdropStore.save(appContext, kind, bitmap)) return false
        // The stale bitmap is removed so the next customBackdrop call decodes the new file.
        synchronized(customBackdropCache) { customBackdropCache.remove(kind) }
        if (kind.isWallpaper) {
            // Scaling runs on the Default dispatcher because it is CPU work.
            val small = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                // Forces a 64x64 square regardless of aspect ratio. ARGB_8888 makes getPixels
                // return packed ARGB ints for the palette pass. If the copy throws, the accent is
                // skipped but the save still counts as a success.
                runCatching {
                    Bitmap.createScaledBitmap(
                        bitmap,
                        64,
                        64,
                        true,
                    ).copy(Bitmap.Config.ARGB_8888, false)
                }.getOrNull()
            }
            // Sixty-four by sixty-four gives 4,096 pixels for the palette pass. The night
            // wallpaper sets the dark accent and the day wallpaper the light one.
            if (small != null) {
                val pixels = IntArray(small.width * small.height)
                small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
                val dark = kind == CustomBackdropKind.WALLPAPER_NIGHT
                val accent = WallpaperPalette.accentFrom(pixels, small.width, small.height, dark)
                // The small copy is private to this pass; the save above already wrote the file.
                if (small !== bitmap) small.recycle()
                // A null accent leaves any previous accent for that mode in place.
                if (accent != null) namingPrefs.edit().putInt(if (dark) ACCENT_DARK_KEY else ACCENT_LIGHT_KEY, accent).apply()
            }
        }
        // The state is read again from the store, and the revision goes up on every save, so
        // observers redraw even when the stored version did not change.
        _customBackdrop.value = readCustomBackdropState().copy(revision = _customBackdrop.value.revision + 1)
        return true
    }

    /**
     * Clears the file, the cached bitmap and, for wallpapers, that mode's accent. The revision
     * bump then tells observers.
     */
    fun clearCustomBackdrop(kind: CustomBackdropKind) {
        CustomBackdropStore.clear(appContext, kind)
        synchronized(customBackdropCache) { customBackdropCache.remove(kind) }
        // The accent taken from a wallpaper goes with it.
        when (kind) {
            CustomBackdropKind.WALLPAPER_DAY -> namingPrefs.edit().remove(ACCENT_LIGHT_KEY).apply()
            CustomBackdropKind.WALLPAPER_NIGHT -> namingPrefs.edit().remove(ACCENT_DARK_KEY).apply()
            CustomBackdropKind.OWNERSHIP -> Unit
        }
        // Same refresh as after a save, so the cleared backdrop disappears from the UI.
        _customBackdrop.value = readCustomBackdropState().copy(revision = _customBackdrop.value.revision + 1)
    }

    /** The accent lifted from a mode's wallpaper, or null. */
    fun customWallpaperAccent(dark: Boolean): Int? = _customBackdrop.value.accent(dark).takeIf { it != 0 }

    // ---- Avatars ----
    //
    // The custom photo itself lives in AvatarStore; only its image-picker choice lives here.

    fun avatarChoiceRaw(): String = namingPrefs.getString(AVATAR_KEY, "preset:0") ?: "preset:0"

    /**
     * The raw choice string is stored unchecked. Reading it back with nothing saved gives
     * "preset:0".
     */
    fun setAvatarChoiceRaw(raw: String) {
        namingPrefs.edit().putString(AVATAR_KEY, raw).apply()
    }

    /** The cached custom photo, or null before [customAvatar] has been awaited. */
    fun cachedCustomAvatar(): Bitmap? = customAvatarCache?.takeUnless { it.isRecycled }

    /** Loads the custom photo off the main thread, once; returns null when none is stored. */
    suspend fun customAvatar(): Bitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Decodes once per process. Later calls return the cached bitmap unless it has been
        // recycled.
        cachedCustomAvatar() ?: AvatarStore.load(appContext)?.also { customAvatarCache = it }
    }

    /** Re-reads the custom photo from AvatarStore, replacing the cached one. */
    suspend fun reloadCustomAvatar(): Bitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // The cache is replaced even with null, so a removed photo is not served from memory.
        AvatarStore.load(appContext).also { customAvatarCache = it }
    }

    /** Removes the custom photo and drops its cached copy. */
    /** Stores the picked photo in AvatarStore and re-reads it, so [cachedCustomAvatar] holds it. */
    suspend fun setCustomAvatar(uri: Uri): Boolean =
        AvatarStore.import(appContext, uri).also { if (it) reloadCustomAvatar() }

    /**
     * Drops the in-memory copy before deleting the stored photo.
     */
    fun clearCustomAvatar() {
        customAvatarCache = null
        AvatarStore.clear(appContext)
    }

    fun ownershipBackdropId(): String = _ownershipBackdrop.value

    /**
     * Resolved through byId before publishing and saving, so the state holds the id that lookup
     * returns.
     */
    fun setOwnershipBackdropId(id: String) {
        val resolved = OwnershipBackdrops.byId(id).id
        _ownershipBackdrop.value = resolved
        namingPrefs.edit().putString(OWNERSHIP_BACKDROP_KEY, resolved).apply()
    }

    /**
     * OwnershipBackdrops.randomOther is given the current id, and the pick is stored through the
     * normal setter.
     */
    fun randomizeOwnershipBackdrop() {
        setOwnershipBackdropId(OwnershipBackdrops.randomOther(_ownershipBackdrop.value))
    }

    // ---- Quick switch tiles ----
    //
    // Each setter updates the live value and persists the change.

    fun setQuickSwitchMode(mode: QuickSwitchMode) {
        // Each quick-switch setter publishes the changed copy and then saves just that field under
        // its own key.
        updateQuickSwitch { it.copy(mode = mode) }
        namingPrefs.edit().putString(QUICK_SWITCH_MODE_KEY, mode.name).apply()
    }

    fun setCarQuickDotEnabled(enabled: Boolean) {
        updateQuickSwitch { it.copy(carDot = enabled) }
        namingPrefs.edit().putBoolean(QUICK_DOT_CAR_KEY, enabled).apply()
    }

    fun setCardQuickDotEnabled(enabled: Boolean) {
        updateQuickSwitch { it.copy(cardDot = enabled) }
        namingPrefs.edit().putBoolean(QUICK_DOT_CARD_KEY, enabled).apply()
    }

    /**
     * Only changes the in-memory value. Persisting is left to the callers.
     */
    private fun updateQuickSwitch(block: (QuickSwitchPrefs) -> QuickSwitchPrefs) {
        _quickSwitch.value = block(_quickSwitch.value)
    }

    /**
     * Nothing saved reads as "SYSTEM", which AppearanceMode.fromPreference then maps.
     */
    fun appearanceMode(): AppearanceMode =
        AppearanceMode.fromPreference(namingPrefs.getString("appearance_mode", "SYSTEM"))

    fun setAppearanceMode(mode: AppearanceMode) {
        namingPrefs.edit().putString("appearance_mode", mode.name).apply()
    }

    /** 当前车辆已缓存的车图；没有时用内置车型图。 */
    fun cachedCarBitmap(): Bitmap? =
        carBitmapCache?.takeIf { carBitmapCacheVin == session.selectedVin } ?: defaultCarModelBitmap()

    /** 车型轮廓兜底：按车身体型选 SUV/轿车版本的内置三分二图。 */
    private fun defaultCarModelBitmap(): Bitmap? {
        // CarType.detect runs on the account car type. Only the SUV body picks the SUV outline,
        // and every other result uses the standard outline.
        val resId = when (CarType.detect(session.selectedCarType)) {
            CarType.Body.SUV -> R.drawable.car_three_quarter_suv
            else -> R.drawable.car_three_quarter
        }
        // A decode failure gives null instead of throwing.
        return runCatching { BitmapFactory.decodeResource(appContext.resources, resId) }.getOrNull()
    }

    /**
     * 取当前车辆的车图：先用缓存，再按车辆图片信息里的 shareBindUrl 下载并存到本地。
     * 没有图片地址时返回内置车型图，下载失败返回 null。
     */
    suspend fun fetchCarImage(force: Boolean = false): Bitmap? = withContext(Dispatchers.IO) {
        // Without a selected VIN there is nothing to fetch.
        val vin = session.selectedVin
        if (vin.isBlank()) return@withContext null
        val cacheFile = File(appContext.filesDir, "car_model_$vin.img")
        val urlKey = "car_model_url_$vin"

        // Without force, cachedCarBitmap gives the built-in outline when no matching image is in
        // memory, and that counts as a hit. Disk and network are reached only when forced or when
        // the outline cannot be decoded.
        val memory = if (force) null else cachedCarBitmap()
        if (!force && memory != null) return@withContext memory

        if (!force && cacheFile.isFile) {
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.also {
                carBitmapCache = it
                carBitmapCacheVin = vin
                return@withContext it
            }
        }

        val api = LeapmotorApi(session)
        // Metadata errors after retries become null. No usable share URL gives the built-in
        // outline, not null.
        val meta = try { withNetworkRetry { api.getVehiclePictureMeta(vin) } } catch (e: Exception) { null }
        val shareAltUrl = meta?.shareBindUrl?.takeIf { it.isNotBlank() }
            ?: return@withContext defaultCarModelBitmap()
        val officialUrl = shareAltUrl

        // Plain http addresses are upgraded to https. The original address is kept as a second try
        // below.
        val primaryUrl = when {
            officialUrl.startsWith("http://", ignoreCase = true) ->
                "https://" + officialUrl.substring("http://".length)
            else -> officialUrl
        }

        // A changed picture URL makes the cached file stale. An unchanged URL with a readable file
        // is served from disk.
        val urlChanged = namingPrefs.getString(urlKey, null) != primaryUrl
        if (!force && !urlChanged && cacheFile.isFile) {
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.let {
                carBitmapCache = it
                carBitmapCacheVin = vin
                return@withContext it
            }
        }

        var officialBmp: Bitmap? = null
        try {
            // Download errors are swallowed, so a failure ends in null below and not in an
            // exception.
            officialBmp = api.downloadParkingPhotoBitmap(primaryUrl)
            if (officialBmp == null) {
                officialBmp = api.downloadParkingPhotoBitmap(officialUrl)
            }
        } catch (e: Exception) {
            officialBmp = null
        }

        // PNG is lossless and ignores the quality value. The URL is stored only after the file is
        // written, so a failed write leaves the URL marked as changed.
        runCatching {
            officialBmp?.let {
                FileOutputStream(cacheFile).use { out ->
                    it.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                namingPrefs.edit().putString(urlKey, primaryUrl).apply()
            }
        }
        // The new image goes into the memory cache even if writing it to disk failed.
        officialBmp?.also {
            carBitmapCache = it
            carBitmapCacheVin = vin
        }
        officialBmp
    }

    /**
     * Checks only for the cached file of the selected VIN.
     */
    fun hasOfficialCarImage(): Boolean {
        return File(appContext.filesDir, "car_model_${session.selectedVin}.img").isFile
    }

    /**
     * Deletes only the file. The memory cache and the stored URL stay until something else
     * replaces them.
     */
    fun clearCarImageCache() {
        runCatching {
            File(appContext.filesDir, "car_model_${session.selectedVin}.img").delete()
        }
    }

    /** 刷新桌面小组件上的车辆图片。 */
    fun refreshWidgetCarImage() {
        // Widget errors are swallowed, so callers never fail because of the widget.
        runCatching { VehicleWidget.refreshCarImage(appContext, this) }
    }

    /** 自定义车模的版本号（可观察状态）。 */
    val carModelRevision: State<Int> get() = _carModelRevision

    /**
     * A recycled bitmap or one cached for another VIN gives null.
     */
    fun cachedCustomCarBitmap(): Bitmap? =
        customCarCache?.takeIf { !it.isRecycled && customCarCacheVin == session.selectedVin }

    /** 当前车辆是否已有自定义车模。 */
    fun hasCustomCarModel(): Boolean = CarModelStore.exists(appContext, session.selectedVin)

    /**
     * 读取当前车辆的自定义车模，未保存返回 null。
     * 先读内存缓存，再从本地加载并尝试修复，结果写回缓存。
     */
    suspend fun customCarModel(): Bitmap? = withContext(Dispatchers.IO) {
        // Order: memory cache, then the store on disk, then an attempted repair whose failure
        // keeps the loaded image. The result is cached under the selected VIN.
        cachedCustomCarBitmap()?.let { return@withContext it }
        val vin = session.selectedVin
        if (vin.isBlank()) return@withContext null
        var bmp = CarModelStore.load(appContext, vin) ?: return@withContext null
        // 尝试修复/对齐已保存的车模，失败沿用原图。
        runCatching { repairCustomCarModel(bmp, vin) }.getOrNull()?.let { bmp = it }
        customCarCache = bmp
        customCarCacheVin = vin
        bmp
    }

    /**
     * One flag per VIN marks that the one-time alignment to the template is finished.
     */
    private fun carModelMigratedKey(vin: String) = "car_model_migrated_$vin"

    /** 修复自定义车模：被裁切的用原图重新拟合并持久化；一次性把车模对齐到模板。返回修复/对齐后的位图，失败沿用原图。 */
    private suspend fun repairCustomCarModel(custom: Bitmap, vin: String): Bitmap {
        // Two phases. A clipped model is refitted from its raw original when one exists. An
        // unclipped model, or one that cannot be refitted, then gets the one-time alignment to the
        // official template. A successful refit returns straight away and skips the second phase.
        val base = if (CarModelStore.isClipped(custom)) {
            // 含被裁切的边：有原图时用原图重新对齐模板。
            val raw = CarModelStore.loadRaw(appContext, vin)
            if (raw == null) {
                // 没有原图：把当前图存为原图，原样使用。
                CarModelStore.saveRaw(appContext, vin, custom)
                custom
            } else {
                val template = runCatching { fetchCarImage() }.getOrNull()
                val refit = template?.let { CarModelStore.alignToTemplate(raw, it) }
                if (refit != null && !CarModelStore.isClipped(refit) && CarModelStore.save(appContext, vin, refit)) {
                    return refit
                }
                custom
            }
        } else {
            custom
        }

        // Once the flag is set the second phase is skipped, so alignment runs at most once per VIN
        // after it succeeds or is judged unneeded.
        if (namingPrefs.getBoolean(carModelMigratedKey(vin), false)) {
            return base
        }
        // If the template cannot be fetched, the flag stays unset and alignment is tried again on
        // a later load.
        val template = runCatching { fetchCarImage() }.getOrNull()
            ?: return base
        val aligned = CarModelStore.normalizeToTemplate(base, template) ?: return base
        // 对齐结果没变或仍含被裁边时不替换，但记为已迁移。
        if (aligned === base || CarModelStore.isClipped(aligned)) {
            namingPrefs.edit().putBoolean(carModelMigratedKey(vin), true).apply()
            return base
        }
        // 保存成功才替换并记为已迁移；保存失败下次再试。
        if (CarModelStore.save(appContext, vin, aligned)) {
            namingPrefs.edit().putBoolean(carModelMigratedKey(vin), true).apply()
            return aligned
        }
        return base
    }

    /**
     * The custom model wins. The official image, or the built-in outline, is used only when none
     * is saved.
     */
    suspend fun displayCarBitmap(force: Boolean = false): Bitmap? =
        customCarModel() ?: fetchCarImage(force)

    /**
     * Memory only, for drawing without waiting. Same preference order as displayCarBitmap.
     */
    fun cachedDisplayCarBitmap(): Bitmap? =
        cachedCustomCarBitmap() ?: cachedCarBitmap()

    /**
     * The same bitmap is also saved as the raw original, so a later repair has something to refit
     * from. The cache, the revision and the widget change only after a successful save.
     */
    suspend fun adoptCarModel(bitmap: Bitmap): Boolean = withContext(Dispatchers.IO) {
        val vin = session.selectedVin
        if (vin.isBlank()) return@withContext false
        val saved = CarModelStore.save(appContext, vin, bitmap)
        if (saved) {
            CarModelStore.saveRaw(appContext, vin, bitmap)
            customCarCache = bitmap
            customCarCacheVin = vin
            _carModelRevision.value = _carModelRevision.value + 1
            refreshWidgetCarImage()
        }
        saved
    }

    /**
     * The official image is fetched first as a reference. If that fetch fails, the import runs
     * with a null reference, which the toast in importCustomCarModel reports as not aligned.
     */
    suspend fun importCarModel(uri: Uri): CarModelStore.Imported? {
        val vin = session.selectedVin
        if (vin.isBlank()) return null
        // The official image, if it can be fetched, serves as reference for the import.
        val reference = runCatching { fetchCarImage() }.getOrNull()
        val saved = CarModelStore.import(appContext, vin, uri, reference) ?: return null
        customCarCache = saved.bitmap
        customCarCacheVin = vin
        _carModelRevision.value = _carModelRevision.value + 1
        refreshWidgetCarImage()
        return saved
    }

    /**
     * The tint starts from the official image or the built-in outline, not from an existing custom
     * model. The result is saved both as the model and as its raw original.
     */
    suspend fun tintCarModel(targetArgb: Int, strength: Float): Boolean =
        withContext(Dispatchers.IO) {
            val source = fetchCarImage() ?: return@withContext false
            val tinted = CarModelStore.tint(source, targetArgb, strength)
            val vin = session.selectedVin
            if (vin.isBlank()) return@withContext false
            val saved = CarModelStore.save(appContext, vin, tinted)
            if (saved) {
                CarModelStore.saveRaw(appContext, vin, tinted)
                customCarCache = tinted
                customCarCacheVin = vin
                _carModelRevision.value = _carModelRevision.value + 1
                refreshWidgetCarImage()
            }
            saved
        }
    val useCar3D: State<Boolean> get() = _useCar3D
    /**
     * Persisted before publishing. Each call writes, even when the value is unchanged.
     */
    fun setUseCar3D(enabled: Boolean) {
        car3dPrefs.edit().putBoolean("use3d", enabled).apply()
        _useCar3D.value = enabled
    }

    val paint3DRev: State<Int> get() = _paint3DRev

    /**
     * The next revision comes from the stored counter, not the state, so it keeps counting up
     * across restarts.
     */
    fun apply3DPaint(argb: Int) {
        val next = paint3DPrefs.getInt("rev", 0) + 1
        paint3DPrefs.edit().putInt("argb", argb).putInt("rev", next).apply()
        _paint3DRev.value = next
    }

    /**
     * Int.MIN_VALUE means no colour saved. clearCustomCarModel stores 0 through apply3DPaint,
     * which is a different value.
     */
    fun get3DPaintColor(): Int = paint3DPrefs.getInt("argb", Int.MIN_VALUE)
    fun get3DPaintRev(): Int = paint3DPrefs.getInt("rev", 0)

    val plateRev: State<Int> get() = _plateRev
    /**
     * Nothing saved gives a fixed default plate text. The same text is used in applyPlateNumber.
     */
    val plateNumber: String get() = platePrefs.getString("no", "\u9c81W\u00b70H008") ?: "\u9c81W\u00b70H008"
    fun applyPlateNumber(no: String) {
        // Blank or whitespace-only input falls back to the same default that plateNumber
        // returns.
        val clean = no.trim().ifEmpty { "\u9c81W\u00b70H008" }
        // Text and revision go in one edit, so readers that see the new revision also see the new
        // text.
        val next = platePrefs.getInt("rev", 0) + 1
        platePrefs.edit().putString("no", clean).putInt("rev", next).apply()
        _plateRev.value = next
    }

    val plateEnabled: Boolean get() = platePrefs.getBoolean("on", true)
    /**
     * Shares the plate revision counter with the plate text, so either change redraws the plate.
     */
    fun applyPlateEnabled(enabled: Boolean) {
        val next = platePrefs.getInt("rev", 0) + 1
        platePrefs.edit().putBoolean("on", enabled).putInt("rev", next).apply()
        _plateRev.value = next
    }

    /**
     * Besides removing the model and its caches, this resets the 3D paint by storing 0 and bumping
     * the paint revision.
     */
    fun clearCustomCarModel() {
        val vin = session.selectedVin
        if (vin.isNotBlank()) CarModelStore.clear(appContext, vin)
        customCarCache = null
        customCarCacheVin = null
        _carModelRevision.value = _carModelRevision.value + 1
        refreshWidgetCarImage()
        apply3DPaint(0)
    }

    /**
     * Just the official image path, with the same fallbacks as fetchCarImage.
     */
    suspend fun officialCarModel(): Bitmap? = fetchCarImage()

    suspend fun exportCarModelToGallery(): Boolean = withContext(Dispatchers.IO) {
        // RELATIVE_PATH in MediaStore needs Android 10 (Q) or later, so older devices get false
        // without trying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@withContext false
        val bitmap = displayCarBitmap() ?: return@withContext false
        // A failed insert, a stream that cannot be opened or any exception ends as false. The
        // image is stored as a PNG under Pictures.
        runCatching {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "GarviBex_\u8f66\u6a21_${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/\u56fe\u4e2a\u5409\u5229")
            }
            val uri = appContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching false
            appContext.contentResolver.openOutputStream(uri)?.use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            } ?: return@runCatching false
            true
        }.getOrDefault(false)
    }

    // 导出到系统相册（Pictures/图个吉利）。
    suspend fun saveCarModelToGallery(context: Context): Boolean {
        // The toast reflects only the boolean that comes back.
        val ok = exportCarModelToGallery()
        // The toast is shown from the caller's context and reflects only the returned flag.
        Toast.makeText(
            context,
            if (ok) "已保存到相册 Pictures/图个吉利" else "保存失败，请确认系统相册可用",
            Toast.LENGTH_SHORT,
        ).show()
        return ok
    }

    // 相册选图：导入车模图片，成功后返回新车模，完事再弹提示。
    suspend fun importCustomCarModel(context: Context, uri: Uri): Bitmap? {
        // The toast text depends on which import steps ran. For example, background removal
        // without a reference image gets the message that alignment was skipped.
        val imported = importCarModel(uri)
        // A failed import returns null, so the caller keeps the previous custom image.
        val custom = if (imported != null) customCarModel() else null
        Toast.makeText(
            context,
            when {
                imported == null -> "这张图读不出来，换一张再试"
                imported.backgroundRemoved && imported.aligned -> "已抠掉背景，并按官方车模比例对齐"
                imported.aligned -> "已按官方车模的比例对齐"
                imported.backgroundRemoved -> "已抠掉背景（没取到官方图，未做比例对齐）"
                else -> "没识别出纯色背景，按原图导入"
            },
            Toast.LENGTH_SHORT,
        ).show()
        return custom
    }

    // 预设车模：在 IO 线程先取缩略图，没有再下载原图解码，拿到图后换上车模。
    suspend fun applyPresetCarModel(context: Context, model: com.garvibex.app.geely.CarModelStore.Model): Bitmap? {
        // Fetching runs on IO. The thumbnail is tried first, and the full download is decoded only
        // when no thumbnail is available.
        val bmp = withContext(Dispatchers.IO) {
            com.garvibex.app.geely.CarModelStore.thumbnail(model.url) ?: runCatching {
                com.garvibex.app.geely.CarModelStore.download(model.url)
                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }.getOrNull()
        }
        // The new model is returned only when adoptCarModel accepts the bitmap.
        val custom = if (bmp != null && adoptCarModel(bmp)) customCarModel() else null
        Toast.makeText(
            context,
            if (custom != null) "已换上「${model.name}」" else if (bmp != null) "车模保存失败，请重试" else "下载失败，检查网络后重试",
            Toast.LENGTH_SHORT,
        ).show()
        return custom
    }

    /**
     * Needs a saved PIN, otherwise NeedPinException. resultWaitMs null uses the default wait, 0
     * returns right after sending, and any other value is the polling budget in milliseconds.
     */
    suspend fun control(commandName: String, presetAcTemperature: Int? = null, resultWaitMs: Long? = null): String =
        withContext(Dispatchers.IO) {
            val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
            val client = LeapmotorApi(session)
            // Defrost has its own multi-step path. It waits for a result unless resultWaitMs is
            // exactly 0.
            if (commandName == "defrost") return@withContext runDefrost(client, pin, resultWaitMs == null || resultWaitMs != 0L)
            val command = if (presetAcTemperature != null) Commands.buildAc(presetAcTemperature) else Commands.build(commandName)
            val result = withNetworkRetry { client.sendControl(command, pin) }
            // The optimistic comfort target is published as soon as the send succeeds, before any
            // result arrives.
            rememberComfortTarget(commandName)
            if (resultWaitMs == null || resultWaitMs != 0L) {
                // Commands with cmdid "170" get AC_RESULT_MAX_WAIT_MS (8 s) and the others
                // CONTROL_RESULT_MAX_WAIT_MS (20 s), unless the caller passed a budget.
                val budget = resultWaitMs ?: if (command.cmdid == "170") AC_RESULT_MAX_WAIT_MS else CONTROL_RESULT_MAX_WAIT_MS
                val deadline = System.currentTimeMillis() + budget
                var attempt = 0
                var resolved = false
                // Each round sleeps by the backoff and then queries. Failed queries are skipped,
                // and only result code "0" or "200" ends the wait. The deadline is checked before
                // sleeping, so the last sleep can run past it.
                while (System.currentTimeMillis() < deadline) {
                    Thread.sleep(resultPollDelayMs(attempt++))
                    val resp = runCatching { client.queryControlResult(result.msgID) }.getOrNull() ?: continue
                    if (firstResultCode(resp).let { it == "0" || it == "200" }) {
                        resolved = true
                        break
                    }
                }
                // A preset-temperature AC command is checked as an AC-on request.
                val verifyAs = if (presetAcTemperature != null) "acOn" else commandName
                val verdict = if (resolved) verifyOutcome(client, verifyAs) else null
                // A confirmed state change reports success. A state that settled without changing
                // reports the mismatch. A resolved result without a verdict still counts as
                // success. A timeout is worded by timeoutOutcome.
                return@withContext when {
                    verdict == true -> "${command.label}执行成功"
                    verdict == false -> "${command.label}指令已发出，但车辆状态还没变化，请下拉刷新或到车上确认"
                    resolved -> "${command.label}执行成功"
                    else -> timeoutOutcome(client, commandName, presetAcTemperature)
                }
            }
            "${command.label}指令已下发"
        }

    // confirm the control actually took effect by re-reading the vehicle state
    // over a short budget
    private fun verifyOutcome(client: LeapmotorApi, commandName: String): Boolean? {
        // Topics without a check, and the horn, give null. Otherwise the state is re-read every 4
        // s inside the window, for example at about 4 s and 6 s in the 6 s AC window. It returns
        // true on a match, false if a frame showed a settled mismatch, and null if nothing
        // decided.
        val topic = ControlFeedback.topicOf(commandName) ?: return null
        if (topic == "horn") return null
        val window = if (topic == "ac") AC_VERIFY_WINDOW_MS else VERIFY_CONTROL_WINDOW_MS
        val deadline = System.currentTimeMillis() + window
        var sawSettled = false
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            // At the deadline a seen mismatch becomes false and anything else null.
            if (remaining <= 0L) return if (sawSettled) false else null
            Thread.sleep(minOf(VERIFY_CONTROL_GAP_MS, remaining))
            val state = runCatching { client.getVehicleState() }.getOrNull() ?: continue
            val status = runCatching { buildStatus(state, observeCaps = false) }.getOrNull() ?: continue
            when (ControlFeedback.reached(commandName, status)) {
                true -> return true
                false -> sawSettled = true
                null -> {}
            }
        }
    }

    // after no result arrived in time, word the reply from the current AC state
    private fun timeoutOutcome(client: LeapmotorApi, commandName: String, presetAcTemperature: Int?): String {
        // Only AC on and off requests read the current state. Other commands get a generic waiting
        // message.
        if (commandName != "acOn" && commandName != "acOff" && presetAcTemperature == null) {
            return "指令已经发出，车辆还没回话，请稍后在车上确认"
        }
        // A failed state read leaves on null, which the branches below report as unknown or still
        // running.
        val on = runCatching { parseAcOn(client.getVehicleState()) }.getOrNull()
        val acRequested = presetAcTemperature != null || commandName == "acOn"
        return when {
            acRequested && on == true -> "空调已开启"
            !acRequested && on == false -> "空调已关闭"
            !acRequested -> "关闭指令已经发出，但车辆显示空调还在运行，请到车上确认"
            else -> "开启指令已经发出，但暂时读不到空调状态，下拉刷新看看"
        }
    }

    // widget short-command path: send, poll for a terminal result inside a
    // bounded budget (success → 已执行), return the widget's wording either way
    /** 小组件按钮：走短等待路径，结果以"已执行"结尾表示车辆已确认。 */
    suspend fun sendCommand(commandName: String): String = controlForWidget(commandName)

    /**
     * The widget path: send, then poll for at most timeoutMs (3.5 s by default) with no state
     * verification. The label ending in "已执行" marks a confirmed command.
     */
    suspend fun controlForWidget(commandName: String, timeoutMs: Long = 3_500L): String = withContext(Dispatchers.IO) {
        val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
        val client = LeapmotorApi(session)
        val command = Commands.build(commandName)
        val result = withNetworkRetry { client.sendControl(command, pin) }
        rememberComfortTarget(commandName)
        val deadline = System.currentTimeMillis() + timeoutMs
        var attempt = 0
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(resultPollDelayMs(attempt++))
            val resp = runCatching { client.queryControlResult(result.msgID) }.getOrNull() ?: continue
            if (firstResultCode(resp).let { it == "0" || it == "200" }) return@withContext "${command.label}已执行"
        }
        "${command.label}已下发，车辆还没回话"
    }

    /**
     * If the last known status does not show AC on, AC on is sent first, with its failure ignored,
     * followed by a 1.5 s pause. Each defrost variant is then sent in turn and checked with
     * pollDefrostSignal.
     */
    private suspend fun runDefrost(api: LeapmotorApi, pin: String, waitForResult: Boolean = true): String {
        if (statusFlow.value?.acOn != true) {
            runCatching { withNetworkRetry { api.sendControl(Commands.build("acOn"), pin) } }
            delay(DEFROST_APPLY_DELAY_MS)
        }

        // 依次尝试各出风组合；车端上报未进入除霜时再尝试下一种。
        val variants = Commands.DEFROST_VARIANTS
        // Records that at least one variant was reported as not defrosting, to choose the final
        // message.
        var sawKnownRefusal = false
        variants.forEachIndexed { index, variant ->
            withNetworkRetry {
                api.sendControl(ControlCommand("170", variant, "开启前挡除霜"), pin)
            }
            // Without waiting, only the first variant is sent.
            if (!waitForResult) return "前挡除霜指令已下发"

            // true stops at success. false moves to the next variant after a 1.2 s gap. null means
            // this vehicle does not report the signal, so later variants are not tried.
            val on = pollDefrostSignal(api)
            when (on) {
                true -> return "前挡除霜已开启"
                false -> {
                    sawKnownRefusal = true
                    if (index != variants.lastIndex) delay(DEFROST_VARIANT_GAP_MS)
                }
                null -> return "除霜指令已下发，本车未上报除霜状态"
            }
        }

        return if (sawKnownRefusal) {
            "除霜指令已下发，但车端两种出风组合都没有进入除霜状态，请在车上确认前挡是否出风"
        } else {
            "除霜指令已下发，本车未上报除霜状态"
        }
    }

    /**
     * Up to four reads about 2.2 s apart, roughly 8.8 s in all. true returns at once. Otherwise
     * the last reported value is returned, or null if no read gave one.
     */
    private suspend fun pollDefrostSignal(api: LeapmotorApi): Boolean? {
        var latest: Boolean? = null
        repeat(DEFROST_POLL_ATTEMPTS) {
            delay(DEFROST_POLL_DELAY_MS)
            // 查询失败时忽略本次结果，继续轮询。
            val on = runCatching {
                VehicleSignals.bool(pick(api.getVehicleState(), "windshieldDefrost", "1945"))
            }.getOrNull()
            if (on == true) return true
            if (on != null) latest = on
        }
        return latest
    }
    /**
     * "result" is preferred over "code". JSON null and blank values give null, so they never match
     * "0" or "200".
     */
    private fun firstResultCode(resp: JSONObject): String? =
        (resp.opt("result") ?: resp.opt("code"))
            ?.takeUnless { it == JSONObject.NULL }
            ?.toString()
            ?.trim()
            ?.takeIf(String::isNotEmpty)

    /**
     * The backoff schedule comes from ControlPollBackoff and is used by both control paths.
     */
    private fun resultPollDelayMs(attempt: Int): Long = ControlPollBackoff.delayMs(attempt)

    /**
     * Duplicates are removed while keeping the first order. An empty list returns before any PIN
     * check. Each command is sent once with retries, progress is reported after each one, and
     * sends are spaced 800 ms apart. For example, three commands with one failure give "已关闭 2 项，1
     * 项未成功".
     */
    suspend fun shutDownPowerDrains(
        commands: List<String>,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): String = withContext(Dispatchers.IO) {
        val uniquePending = commands.distinct()
        if (uniquePending.isEmpty()) {
            return@withContext "没有正在耗电的功能"
        }
        val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
        val api = LeapmotorApi(session)
        val failed = mutableListOf<String>()
        uniquePending.forEachIndexed { index, cmd ->
            runCatching {
                val command = Commands.build(cmd)
                withNetworkRetry {
                    api.sendControl(command, pin)
                }
            }.onFailure { failed += cmd }
            onProgress(index + 1, uniquePending.size)
            // Pause between consecutive commands
            if (index != uniquePending.lastIndex) {
                Thread.sleep(POWER_DRAIN_GAP_MS)
            }
        }
        val successCount = uniquePending.size - failed.size
        when {
            failed.isEmpty() -> "已关闭 $successCount 项"
            successCount == 0 -> "关闭失败（${failed.joinToString("、")}）"
            else -> "已关闭 $successCount 项，${failed.size} 项未成功"
        }
    }

    /**
     * Only exactly four digits are sent for verification. The PIN is saved only when the server
     * accepts it, and request errors reach the caller.
     */
    suspend fun verifyAndSavePin(pin: String): Boolean = withContext(Dispatchers.IO) {
        if (!pin.matches(Regex("\\d{4}"))) {
            return@withContext false
        }
        val ok = LeapmotorApi(session).verifyOperatePassword(pin)
        if (ok) {
            sessionStore.saveOpPassword(pin)
        }
        ok
    }

    /**
     * Sends three independent requests: healthy charging, scheduled charging and battery preheat.
     * Each adds its own line, so one failure does not stop the rest. A missing PIN is sent as an
     * empty string, and the charge limit is sanitized once and shared.
     */
    suspend fun applyChargingSettings(
        healthyCharge: Boolean,
        chargeLimit: Int,
        reserveCharge: Boolean,
        batteryPreheat: Boolean,
        scheduledStart: String,
        scheduledEnd: String,
        continueUntilLimit: Boolean,
        scheduledDays: Set<Int>,
        preheatStart: String,
        preheatDays: Set<Int>,
    ): String = withContext(Dispatchers.IO) {
        val api = LeapmotorApi(session)
        val pin = sessionStore.loadOpPassword()
        val targetSoc = ChargeSchedule.sanitizeSoc(chargeLimit)
        val messages = mutableListOf<String>()

        runCatching {
            api.setHealthyCharging(healthyCharge, targetSoc)
        }
            .onSuccess { messages.add(successLabel("健康充电", it)) }
            .onFailure { messages.add("健康充电下发失败") }

        runCatching {
            api.setScheduledCharging(
                enabled = reserveCharge,
                startTime = scheduledStart,
                endTime = scheduledEnd,
                targetSoc = targetSoc,
                opPassword = pin ?: "",
                continueUntilLimit = continueUntilLimit,
                circulation = 1,
                cycles = ChargePlanCyclesHelper.toVehicleMask(scheduledDays) ?: "",
            )
        }
            .onSuccess { messages.add(successLabel("预约充电", it)) }
            .onFailure { messages.add("预约充电下发失败") }

        // A fixed 1.5 s pause separates the charge schedule from the preheat request.
        Thread.sleep(1500)

        // Day sets that ChargePlanCyclesHelper cannot turn into a mask are sent as an empty mask.
        val preheatMask = ChargePlanCyclesHelper.toVehicleMask(preheatDays)
        runCatching {
            api.setScheduledBatteryPreheat(batteryPreheat, preheatStart, pin ?: "", preheatMask ?: "")
        }
            .onSuccess { messages.add(successLabel("电池预热", it)) }
            .onFailure { messages.add("电池预热下发失败") }

        messages.joinToString("；")
    }

    /**
     * The code is read from "code", then from "result", and -1 when neither is an integer. For
     * example, a reply with code 500 gives "…已提交（结果码 500）".
     */
    private fun successLabel(name: String, resp: JSONObject): String {
        val code = resp.optInt("code", resp.optInt("result", -1))
        return if (code == 0 || code == 200) {
            "${name}已更新"
        } else {
            "${name}已提交（结果码 $code）"
        }
    }

    /**
     * Any failure gives null, the same as having no schedule.
     */
    suspend fun loadBatteryPreheatSchedule(): ScheduledPreheatState? = withContext(Dispatchers.IO) {
        runCatching { LeapmotorApi(session).getScheduledBatteryPreheat() }.getOrNull()
    }

    /**
     * Polls up to four times with ControlResultPollingPolicy delays. Unlike control, a query
     * exception here is not caught and reaches the caller.
     */
    suspend fun controlFridge(command: FridgeControlCommand): String = withContext(Dispatchers.IO) {
        val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
        val api = LeapmotorApi(session)
        val control = Commands.buildFridgeControl(command)
        val result = withNetworkRetry { api.sendControl(control, pin) }
        repeat(4) { attempt ->
            Thread.sleep(ControlResultPollingPolicy.delayBeforeAttempt(attempt))
            val poll = api.queryControlResult(result.msgID)
            val rawCode = poll.opt("result") ?: poll.opt("code")
            when (rawCode?.toString()) {
                "0", "200" -> return@withContext control.label + "执行成功"
            }
        }
        "指令已下发，请在车辆上确认执行结果"
    }

    /**
     * Any failure gives null.
     */
    suspend fun loadChargePlan(): VehicleChargePlan? = withContext(Dispatchers.IO) {
        runCatching { LeapmotorApi(session).getVehicleChargePlan() }.getOrNull()
    }

    suspend fun unlockCharger(): String = controlChargeGun("unlockCharger")

    suspend fun startCharging(): String = controlChargeGun("startCharging")

    suspend fun stopCharging(): String = controlChargeGun("stopCharging")

    /**
     * Shared path for the three charge-gun commands. Unlock waits for a confirmed result code.
     * Start and stop are judged by the vehicle's reported charge state.
     */
    private suspend fun controlChargeGun(commandName: String): String =
        withContext(Dispatchers.IO) {
            val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
            val api = LeapmotorApi(session)
            val control = Commands.build(commandName)
            val sendResult = withNetworkRetry { api.sendControl(control, pin) }
            if (commandName == "unlockCharger") {
                // Without a polling id there is nothing to confirm, so unlock reports failure
                // immediately.
                if (!sendResult.hasPollingId()) {
                    return@withContext ChargingControlRules.resultMessage(
                        commandName = commandName,
                        success = false,
                        chargeState = null,
                    )
                }
                // Unlock succeeds only when ChargingControlRules.queryConfirmed accepts a poll.
                // Failed polls are skipped until the attempts run out.
                repeat(ControlResultPollingPolicy.chargeGunMaxAttempts) { attempt ->
                    Thread.sleep(ControlResultPollingPolicy.delayBeforeAttempt(attempt))
                    val poll = runCatching { api.queryControlResult(sendResult.msgID) }.getOrNull()
                    if (poll != null &&
                        ChargingControlRules.queryConfirmed(
                            poll.opt("result"),
                            poll.opt("code"),
                            poll.opt("data"),
                        )
                    ) {
                        return@withContext ChargingControlRules.resultMessage(
                            commandName = commandName,
                            success = true,
                            chargeState = null,
                        )
                    }
                }
                return@withContext ChargingControlRules.resultMessage(
                    commandName = commandName,
                    success = false,
                    chargeState = null,
                )
            }
            // Poll the control result and read the vehicle's charge state on every other attempt
            val pollReadAttempts = 8
            // Eight rounds 2 s apart, about 16 s in all. The result query stops once confirmed.
            // The charge state is read on attempts 1, 3, 5 and 7, at about 4, 8, 12 and 16 s, and
            // success is returned only when it matches the command.
            var queryConfirmed = false
            var lastChargeState: Int? = null
            var lastReadError: Exception? = null
            repeat(pollReadAttempts) { attempt ->
                Thread.sleep(2_000)
                if (!queryConfirmed && sendResult.hasPollingId()) {
                    val poll = runCatching { api.queryControlResult(sendResult.msgID) }.getOrNull()
                    if (poll != null) {
                        queryConfirmed = ChargingControlRules.queryConfirmed(
                            poll.opt("result"),
                            poll.opt("code"),
                            poll.opt("data"),
                        )
                    }
                }
                if (attempt % 2 == 1 || attempt == pollReadAttempts - 1) {
                    val chargeState = try {
                        readChargeState(api)
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        lastReadError = failure
                        null
                    }
                    if (chargeState != null) {
                        lastChargeState = chargeState
                        if (ChargingControlRules.telemetryMatches(commandName, chargeState)) {
                            return@withContext ChargingControlRules.resultMessage(
                                commandName = commandName,
                                success = true,
                                chargeState = chargeState,
                            )
                        }
                    }
                }
            }
            // When no read succeeded and at least one failed, a "result pending" message is
            // returned instead of the rule-based one.
            if (lastChargeState == null && lastReadError != null) {
                return@withContext "指令已发送，车况刷新失败，执行结果待确认"
            }
            ChargingControlRules.resultMessage(
                commandName = commandName,
                success = false,
                chargeState = lastChargeState,
            )
        }

    /**
     * Follows refreshStatus for publishing and caching, without fuel logging, the fuel cycle or
     * the widget redraw. Read failures are thrown so controlChargeGun can count them.
     */
    private fun readChargeState(api: LeapmotorApi): Int? {
        val st = withNetworkRetry { api.getVehicleState() }
        val status = mergeComfortOptimistic(buildStatus(st))
        cacheStatus(session.selectedVin, st)
        _status.value = status
        _lastUpdated.value = System.currentTimeMillis()
        StatusSnapshot.put(status, _lastUpdated.value)
        runCatching {
            journal.observeChargeCycle(
                status.chargeState,
                status.soc,
                OwnershipStats.kmFromText(status.totalMileage),
            )
            ChargeWatch.reschedule(appContext, status.chargeState, status.chargeRemainMinutes)
        }
        return status.chargeState
    }

    /**
     * Any failure gives null.
     */
    suspend fun loadScheduledAc(): ScheduledAcState? = withContext(Dispatchers.IO) {
        runCatching { LeapmotorApi(session).getScheduledAirConditioning() }.getOrNull()
    }

    /**
     * Needs a saved PIN. Request errors reach the caller, and the reply names the start time only
     * when the plan is enabled.
     */
    suspend fun applyScheduledAc(plan: ScheduledAcPlan): String = withContext(Dispatchers.IO) {
        val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
        LeapmotorApi(session).setScheduledAirConditioning(plan, pin)
        if (plan.enabled) "定时空调已设置（每天 ${plan.startTime}）" else "定时空调已取消"
    }

    /**
     * A blank selected VIN gives null without a request, and request failures also give null.
     */
    suspend fun loadOtaInfo(): VehicleOtaInfo? = withContext(Dispatchers.IO) {
        val vin = session.selectedVin?.takeIf(String::isNotBlank) ?: return@withContext null
        runCatching { LeapmotorApi(session).getVehicleOtaInfo(vin) }.getOrNull()
    }

    /**
     * The task id, and for scheduling the time, are packed into the command name with colons for
     * Commands.build.
     */
    suspend fun downloadOta(taskId: String): String = runFotaCommand("fotaDownload:$taskId")

    suspend fun installOta(taskId: String): String = runFotaCommand("fotaInstall:$taskId")

    suspend fun scheduleOta(taskId: String, scheduleTime: String): String =
        runFotaCommand("fotaSchedule:$taskId:$scheduleTime")

    /**
     * Up to four result polls. A query exception is not caught, and no success code gives the
     * "sent" message.
     */
    private suspend fun runFotaCommand(commandName: String): String = withContext(Dispatchers.IO) {
        val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
        val api = LeapmotorApi(session)
        val command = Commands.build(commandName)
        val result = withNetworkRetry { api.sendControl(command, pin) }
        // Poll the command result a few times; fall back to a "sent" message if no success code arrives.
        repeat(4) { attempt ->
            Thread.sleep(ControlResultPollingPolicy.delayBeforeAttempt(attempt))
            val queryJson = api.queryControlResult(result.msgID)
            val code = queryJson.opt("result")?.toString() ?: queryJson.opt("code")?.toString()
            if (code == "0" || code == "200") return@withContext "${command.label}成功"
        }
        "指令已下发，请在车辆上确认执行结果"
    }

    /**
     * Read from the store on every access, so it turns true as soon as verifyAndSavePin saves a
     * PIN.
     */
    val hasPin: Boolean
        get() = sessionStore.loadOpPassword() != null

    /**
     * seenAt holds the anchor's since time, 0 when the location was invalid or the rule gave no
     * anchor.
     */
    private data class ResolvedLocation(
        val latitude: Double?,
        val longitude: Double?,
        val hint: String?,
        val seenAt: Long,
        val source: String?
    )

    /**
     * Any nonzero number is true. Strings are lowercased with Locale.ROOT so the match does not
     * depend on the device locale. For example, 2 gives true while the string "2" gives null.
     */
    private fun parseOnOff(value: Any?): Boolean? {
        if (value == null || value == JSONObject.NULL) return null
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.lowercase(Locale.ROOT)) {
                "1", "true", "on" -> true
                "0", "false", "off" -> false
                else -> null
            }
            else -> null
        }
    }

    fun hasBaiduAsr(): Boolean = true

    /**
     * Stored versions for each backdrop kind plus the two wallpaper accents, where 0 means no
     * accent. The revision goes up on every save or clear so equal versions still cause a redraw.
     */
    data class CustomBackdropState(
        val day: Long = 0L,
        val night: Long = 0L,
        val ownership: Long = 0L,
        val lightAccent: Int = 0,
        val darkAccent: Int = 0,
        val revision: Long = 0L
    ) {
        /**
         * The when covers every backdrop kind, so a new kind will not compile until it is handled
         * here.
         */
        fun versionOf(kind: CustomBackdropKind): Long = when (kind) {
            CustomBackdropKind.WALLPAPER_DAY -> day
            CustomBackdropKind.WALLPAPER_NIGHT -> night
            CustomBackdropKind.OWNERSHIP -> ownership
        }

        /**
         * Returns the raw value, where 0 means none. customWallpaperAccent turns that 0 into null.
         */
        fun accent(dark: Boolean): Int = if (dark) darkAccent else lightAccent
    }

    /**
     * Preference key names and defrost timings shared by the methods above. The key constants name
     * entries in the naming preferences file.
     */
    private companion object {
        @Deprecated("")
        const val PreheatGateDelayMs = 1500L
        /**
         * Pause after sending AC on before the first defrost variant, to give the climate system
         * time to start.
         */
        private const val DEFROST_APPLY_DELAY_MS = 1500L
        /**
         * Number of defrost signal reads per variant in pollDefrostSignal.
         */
        private const val DEFROST_POLL_ATTEMPTS = 4
        /**
         * Delay before each defrost read. With four reads that is about 8.8 s per variant.
         */
        private const val DEFROST_POLL_DELAY_MS = 2_200L
        const val LIGHT_THEME_KEY = "light_theme"
        const val DARK_THEME_KEY = "dark_theme"
        const val LEGACY_SEASON_THEME_KEY = "season_theme"
        const val LEGACY_NIGHT_THEME_KEY = "night_theme"
        const val ACCENT_LIGHT_KEY = "custom_accent_light"
        const val ACCENT_DARK_KEY = "custom_accent_dark"
        const val AVATAR_KEY = "avatar_choice"
        const val OWNERSHIP_BACKDROP_KEY = "ownership_backdrop"
        const val QUICK_SWITCH_MODE_KEY = "quick_switch_mode"
        const val QUICK_DOT_CAR_KEY = "quick_dot_car"
        const val QUICK_DOT_CARD_KEY = "quick_dot_card"
    }
}

/**
 * Default wait for a control result when the caller gives no budget and the command is not the
 * cmdid "170" kind.
 */
private const val CONTROL_RESULT_MAX_WAIT_MS = 20_000L

/**
 * Shorter default wait for cmdid "170" commands.
 */
private const val AC_RESULT_MAX_WAIT_MS = 8_000L

/**
 * Gap before trying the next defrost variant after one was reported as not defrosting.
 */
private const val DEFROST_VARIANT_GAP_MS = 1_200L

/**
 * How long verifyOutcome keeps re-reading state for non-AC topics.
 */
private const val VERIFY_CONTROL_WINDOW_MS = 12_000L

/**
 * Spacing between verification reads, which is also the sleep cap near the end of a window.
 */
private const val VERIFY_CONTROL_GAP_MS = 4_000L

/**
 * Verification window for the AC topic, which fits about two reads at the 4 s spacing.
 */
private const val AC_VERIFY_WINDOW_MS = 6_000L

/**
 * Pause between consecutive commands in shutDownPowerDrains.
 */
private const val POWER_DRAIN_GAP_MS = 800L

/**
 * Fifteen minutes, 900,000 ms. The freshness window for both the mileage-energy and the
 * weekly-energy refresh.
 */
private const val MILEAGE_ENERGY_TTL_MS = 15 * 60 * 1000L
