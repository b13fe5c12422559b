package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.garvibex.app.AppUpdateInfo
import com.garvibex.app.HomeCardId
import com.garvibex.app.HomeCardLayout
import com.garvibex.app.LauncherIcon
import com.garvibex.app.LocationAnchor
import com.garvibex.app.LocationCalibrationStore
import com.garvibex.app.MileageEnergySummary
import com.garvibex.app.ObfuscatedSecrets
import com.garvibex.app.OfficialPhotoStatus
import com.garvibex.app.ParkingPhotoSource
import com.garvibex.app.QuickSwitchMode
import com.garvibex.app.QuickSwitchPrefs
import com.garvibex.app.Session
import com.garvibex.app.SessionStore
import com.garvibex.app.VehicleCapabilities
import com.garvibex.app.WeeklyEnergyData
import com.garvibex.app.geely.FuelCycle
import com.garvibex.app.journal.JournalRuntime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppRuntime(context: android.content.Context) {
    private val appContext = context.applicationContext
    val sessionStore = SessionStore(appContext)
    /**
     * Loaded once here. The journal lambda and the per-VIN helpers read selectedVin at call time,
     * so they follow later changes to this same session object.
     */
    val session: Session = sessionStore.load()

    /** 行程日志子系统, 按当前选中 VIN 记录 */
    val journal = JournalRuntime(appContext) { session.selectedVin }

    /** 本机命名/外观等偏好 */
    private val namingPrefs = appContext.getSharedPreferences("garvibex_naming", Context.MODE_PRIVATE)

    /** 所有者背景卡选择。 */
    private val _ownershipBackdrop = mutableStateOf(
        OwnershipBackdrops.byId(namingPrefs.getString("ownership_backdrop", "mountain")).id,
    )
    val ownershipBackdrop: State<String> = _ownershipBackdrop

    /** 快捷切换偏好: 模式 + 车/卡开关 */
    private val _quickSwitch = mutableStateOf(
        QuickSwitchPrefs(
            mode = QuickSwitchMode.fromLegacy(
                namingPrefs.getString("quick_switch_mode", null),
                if (namingPrefs.contains("quick_dot_enabled")) namingPrefs.getBoolean("quick_dot_enabled", true) else null,
            ),
            carEnabled = namingPrefs.getBoolean("quick_dot_car", true),
            cardEnabled = namingPrefs.getBoolean("quick_dot_card", true),
        ),
    )
    val quickSwitch: State<QuickSwitchPrefs> = _quickSwitch

    private val _journalEnabled = mutableStateOf(namingPrefs.getBoolean("journal_enabled", true))
    val journalEnabled: State<Boolean> = _journalEnabled

    fun setJournalEnabled(on: Boolean) {
        _journalEnabled.value = on
        namingPrefs.edit().putBoolean("journal_enabled", on).apply()
    }

    /**
     * 手动指定的能源形态; 仅当该 VIN 的能源形态已确认时才从存档读取.
     */
    private val _powerTypeOverride = mutableStateOf(loadManualPowerType(session.selectedVin))
    val powerTypeOverride: State<com.garvibex.app.SessionStore.VehiclePowerType?> = _powerTypeOverride

    private fun loadManualPowerType(vin: String): com.garvibex.app.SessionStore.VehiclePowerType? {
        // A blank VIN, or a VIN whose power type is not marked confirmed, yields null even when
        // the stored config carries a power type.
        if (vin.isBlank() || !sessionStore.isVehiclePowerTypeConfirmed(vin)) return null
        val config = sessionStore.loadVehicleConfig(vin)
        return config.powerType
    }

    fun setPowerTypeOverride(type: com.garvibex.app.SessionStore.VehiclePowerType?) {
        _powerTypeOverride.value = type
        // With a blank VIN the override changes only in memory and nothing is written or cleared.
        session.selectedVin.takeIf { it.isNotBlank() }?.let { vin ->
            if (type == null) sessionStore.clearVehiclePowerType(vin) else sessionStore.saveVehiclePowerType(vin, type)
        }
        // 有状态缓存时按新覆盖重新载入
        if (runCatching { statusPrefs.getString(statusCacheKey(session.selectedVin), null) }.getOrNull().isNullOrBlank().not()) {
            loadCachedStatus()
        }
    }

    /** 蓝牙钥匙图标开关: 默认开 */
    private val _bleIconVisible = mutableStateOf(namingPrefs.getBoolean("ble_key_icon_visible", true))
    val bleIconVisible: State<Boolean> = _bleIconVisible

    fun setBleIconVisible(on: Boolean) {
        _bleIconVisible.value = on
        namingPrefs.edit().putBoolean("ble_key_icon_visible", on).apply()
    }

    /** 小贴士图标开关: 默认开 */
    private val _tipIconVisible = mutableStateOf(namingPrefs.getBoolean("tip_icon_visible", true))
    val tipIconVisible: State<Boolean> = _tipIconVisible

    fun setTipIconVisible(on: Boolean) {
        _tipIconVisible.value = on
        namingPrefs.edit().putBoolean("tip_icon_visible", on).apply()
    }


    /** 应用图标款式: 设置成功后才保存并更新状态 */
    private val _launcherIcon = mutableStateOf(LauncherIcon.current(appContext))
    val launcherIcon: State<String> = _launcherIcon
    /**
     * The style is persisted and published only when LauncherIcon.apply reports success. On
     * failure the stored style and state keep the previous icon, and the caller gets false.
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
    val iconSwitcherVisible: State<Boolean> = _iconSwitcherVisible
    fun setIconSwitcherVisible(on: Boolean) {
        _iconSwitcherVisible.value = on
        sessionStore.saveIconSwitcherVisible(on)
    }
    /** 帧率统计显示开关 */
    private val _frameStatsVisible = androidx.compose.runtime.mutableStateOf(
        namingPrefs.getBoolean("show_frame_stats", false),
    )
    val frameStatsVisible: androidx.compose.runtime.State<Boolean> = _frameStatsVisible
    fun setFrameStatsVisible(on: Boolean) {
        _frameStatsVisible.value = on
        namingPrefs.edit().putBoolean("show_frame_stats", on).apply()
    }
    /** 录制悬浮球位置 (见 OrbPosition) */
    private val _orbPosition = mutableStateOf(
        namingPrefs.getInt("journal_orb_pos", 0).let { if (OrbPosition.isValid(it)) it else 0 },
    )
    val orbPosition: State<Int> = _orbPosition

    fun setOrbPosition(pos: Int) {
        // Invalid positions are rejected, and an unchanged position causes no prefs write.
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

    fun setHeroLayout(layout: HeroLayout) {
        // An equal layout skips the disk write. Otherwise the layout is saved before the flow
        // emits, so collectors never see a value that is not persisted.
        if (_heroLayout.value == layout) return
        HeroLayoutPrefs.save(appContext, layout)
        _heroLayout.value = layout
    }

    private val _perfLogEnabled = mutableStateOf(namingPrefs.getBoolean("perf_log_enabled", false))
    val perfLogEnabled: State<Boolean> = _perfLogEnabled

    init {
        // Pushes the persisted flag into PerfLogger at construction, so logging matches the switch
        // before any setter is called.
        PerfLogger.setEnabled(_perfLogEnabled.value)
    }

    fun setPerfLogEnabled(on: Boolean) {
        _perfLogEnabled.value = on
        namingPrefs.edit().putBoolean("perf_log_enabled", on).apply()
        PerfLogger.setEnabled(on)
    }

    /** 主页卡片布局: 开关 + 顺序 */
    private val _homeCards = mutableStateOf(
        HomeCardLayout.parse(
            namingPrefs.getString("home_cards", null),
            namingPrefs.getInt("home_cards_v", 0),
        ).also { cards ->
            // 旧版本布局迁移一次并写回新版本号
            val v = namingPrefs.getInt("home_cards_v", 0)
            // Runs on every construction but writes only while the stored version is below 8.
            // After the first migration the version reads 8 and later starts skip the write.
            // setHomeCards also stamps 8, so both places must move together.
            if (v < 8) {
                namingPrefs.edit()
                    .putString("home_cards", HomeCardLayout.serialize(cards))
                    .putInt("home_cards_v", 8).apply()
            }
        },
    )
    val homeCards: State<List<HomeCardId>> = _homeCards

    fun setHomeCards(cards: List<HomeCardId>) {
        // 经序列化再解析做归一化
        val normalized = HomeCardLayout.parse(
            HomeCardLayout.serialize(cards),
        )
        _homeCards.value = normalized
        namingPrefs.edit()
            .putString("home_cards", HomeCardLayout.serialize(normalized))
            .putInt("home_cards_v", 8)
            .apply()
    }

    /** 用户自定义名 */
    fun customName(): String = namingPrefs.getString("name_${session.selectedVin}", "")?.trim().orEmpty()

    fun setCustomName(name: String) {
        // Trimmed before storing, so a whitespace-only name reads back empty and displayName falls
        // through to the nickname.
        namingPrefs.edit().putString("name_${session.selectedVin}", name.trim()).apply()
    }

    /** 展示名: 自定义名 → 账号昵称 → 默认名 */
    fun displayName(): String = customName().ifEmpty { session.selectedNickname.trim() }.ifEmpty { "我的吉利" }

    fun biometricConfirmEnabled(): Boolean = securityPrefs.getBoolean("biometric_confirm", true)

    fun setBiometricConfirmEnabled(enabled: Boolean) {
        securityPrefs.edit().putBoolean("biometric_confirm", enabled).apply()
    }

    /** 车身区渲染模式: 目前固定为 auto, 设置值仅存本机 */
    fun carArtworkMode(): String = "auto"

    fun setCarArtworkMode(mode: String) { namingPrefs.edit().putString("car_artwork_mode", mode).apply() }

    /** 高德 WebKey: 自定义优先 → 内置密钥 → 取不到则为空 */
    fun amapKey(): String {
        val custom = sessionStore.loadCustomAmapWebKey()?.takeIf { it.isNotBlank() }
        // A blank custom key counts as absent. If the built-in key cannot be read, the result is
        // an empty string instead of an exception.
        return custom ?: runCatching { ObfuscatedSecrets.getAmapWebKey(appContext) }.getOrDefault("")
    }

    /**
     * A blank or whitespace-only key is saved as null, which clears the custom key so amapKey
     * falls back to the built-in one.
     */
    fun setAmapKey(key: String) { sessionStore.saveCustomAmapWebKey(key.trim().takeIf { it.isNotEmpty() }) }

    private var capabilityVin: String? = null
    private var carBitmapCache: Bitmap? = null
    private var carBitmapCacheVin: String? = null
    private var customAvatarCache: Bitmap? = null
    private var customCarCache: Bitmap? = null
    private var customCarCacheVin: String? = null
    private var locationAnchor: LocationAnchor? = null
    private var locationAnchorLoaded: Boolean = false
    private var officialAutoFetchVin: String? = null
    private var officialPhotoRevision: Int = 0

    private val securityPrefs = appContext.getSharedPreferences("garvibex_security", Context.MODE_PRIVATE)

    private val capabilityPrefs = appContext.getSharedPreferences("garvibex_capabilities", Context.MODE_PRIVATE)
    private val _capabilities = MutableStateFlow(VehicleCapabilities.EMPTY)
    val capabilities: StateFlow<VehicleCapabilities> = _capabilities.asStateFlow()

    private val updatePrefs = appContext.getSharedPreferences("garvibex_update", Context.MODE_PRIVATE)
    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    val updateInfo: StateFlow<AppUpdateInfo?> = _updateInfo.asStateFlow()

    private val statusPrefs = appContext.getSharedPreferences("garvibex_status_cache", Context.MODE_PRIVATE)
    private val _status = MutableStateFlow<CarStatus?>(null)
    val statusFlow: StateFlow<CarStatus?> = _status.asStateFlow()
    private val _lastUpdated = MutableStateFlow(0L)
    val lastUpdatedFlow: StateFlow<Long> = _lastUpdated.asStateFlow()

    private val _locationCalibration = MutableStateFlow(LocationCalibrationStore.load(appContext, session.selectedVin))
    val locationCalibration = _locationCalibration.asStateFlow()

    private val parkingPhotoPrefs = appContext.getSharedPreferences("garvibex_parking_photo", Context.MODE_PRIVATE)
    private val _parkingPhotoSource = MutableStateFlow(
        ParkingPhotoSource.fromId(parkingPhotoPrefs.getString("parking_photo_source", null)),
    )
    val parkingPhotoSource = _parkingPhotoSource.asStateFlow()

    private val _officialPhotoStatus = MutableStateFlow(seedOfficialPhotoStatus())
    val officialPhotoStatus: StateFlow<OfficialPhotoStatus> = _officialPhotoStatus.asStateFlow()

    private val comfortLock = Any()
    private var comfortPending: List<ComfortOptimistic.Pending> = emptyList()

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
    private val fuelAnchorStore = FuelCycle.AnchorStore(appContext)

    // 启动时先用本地缓存填充各状态
    init {
        // Kotlin runs property initializers and init blocks in declaration order, so this block
        // runs after the status, energy and capability prefs above exist but before the backdrop,
        // 3D and plate properties below. The loaders called here must not touch anything declared
        // later.
        syncCapabilities()
        loadCachedStatus()
        loadCachedMileageEnergy()
        loadCachedWeeklyEnergy()
    }

    private val _customBackdrop: MutableState<CustomBackdropState> = mutableStateOf(readCustomBackdropState())
    private val customBackdropCache = object : LinkedHashMap<String, Bitmap>() {}

    private val _carModelRevision = mutableStateOf(0)

    private val car3dPrefs = appContext.getSharedPreferences("garvibex_car_3d", Context.MODE_PRIVATE)
    private val _useCar3D = mutableStateOf(car3dPrefs.getBoolean("use3d", true))

    private val paint3DPrefs = appContext.getSharedPreferences("garvibex_paint_3d", Context.MODE_PRIVATE)
    private val _paint3DRev = mutableStateOf(paint3DPrefs.getInt("rev", 0))

    private val platePrefs = appContext.getSharedPreferences("garvibex_plate_3d", Context.MODE_PRIVATE)
    private val _plateRev = mutableStateOf(platePrefs.getInt("rev", 0))

    private companion object {
        @Deprecated("")
        const val PreheatGateDelayMs = 1500L
    }

}
