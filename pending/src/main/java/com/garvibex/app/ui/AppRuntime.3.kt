package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import com.garvibex.app.AppUpdateInfo
import com.garvibex.app.LocationCalibration
import com.garvibex.app.LocationCalibrationStore
import com.garvibex.app.ParkingPhotoStore
import com.garvibex.app.Session
import com.garvibex.app.SessionStore
import com.garvibex.app.UpdateCheckMode
import com.garvibex.app.UpdateCheckPolicy
import com.garvibex.app.Vehicle
import com.garvibex.app.VehicleCapabilities
import com.garvibex.app.VehicleLocationStore
import com.garvibex.app.geely.TokenStore
import com.garvibex.app.journal.ChargeWatch
import com.garvibex.app.widget.VehicleWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class AppRuntime(context: Context) {
    private companion object

    // 车模图片的内存缓存（按 VIN 标注）
    private var carBitmapCache: Bitmap? = null
    private var carBitmapCacheVin: String? = null
    private var customCarCache: Bitmap? = null
    private var customCarCacheVin: String? = null

    private val appContext = context.applicationContext

    // ── 会话 / 车辆 / 能力 ──
    val session: Session = Session()
    private val _powerTypeOverride =
        mutableStateOf(loadManualPowerType(session.selectedVin))
    private val _capabilities = MutableStateFlow(session.loadCapabilities())
    val capabilities: StateFlow<VehicleCapabilities> = _capabilities.asStateFlow()
    // App 自更新设置
    private val updatePrefs = appContext.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    private val _updateInfo = MutableStateFlow(AppUpdateInfo(current = currentVersion()))
    val updateInfo: StateFlow<AppUpdateInfo> = _updateInfo.asStateFlow()

    // 状态镜像持久化：启动先用上次快照；控车/继电器等瞬时状态启动即置空。
    private val statusPrefs = appContext.getSharedPreferences("status_mirror", Context.MODE_PRIVATE)
    /**
     * Restores the last saved snapshot, but nulls the control and relay states and zeroes their
     * times, so a stale in-flight state is never shown as current. Stays null when nothing was
     * saved or the stored JSON does not parse.
     */
    private val _status: MutableStateFlow<CarStatus?> =
        MutableStateFlow(
            CarStatusCodec.fromJson(statusPrefs.getString(SessionStore.KEY_STATUS, null))?.copy(
                remoteCtrStMap = null, relayStatus = null, relayTime = 0L,
                doorLockRelayStatus = null, doorLockRelayTime = 0L,
                chargingPortLockStatus = null, chargingPortLockRelayStatus = null, chargingPortLockRelayTime = 0L,
            )
        )
    /**
     * 0L when no snapshot time was saved, matching the null status.
     */
    private val _lastUpdated = MutableStateFlow(statusPrefs.getLong(SessionStore.KEY_STATUS_TIME, 0L))
    /**
     * With no selected VIN there is nothing to load per car, so calibration starts empty.
     */
    private val _locationCalibration = MutableStateFlow(
        if (session.selectedVin.isBlank()) LocationCalibration.NONE
        else LocationCalibrationStore.load(appContext, session.selectedVin),
    )
    // 「车模图片」的版本号——变化时强制重绘。
    private val _carModelRevision = mutableStateOf(0)


    // ── 车辆 / 会话动作 ──

    // 切换当前车辆：复位位置锚 + 清位置相关本地数据。手动动力类型按车保存并立刻生效。
    suspend fun selectVehicle(vehicle: Vehicle) {
        // Must be computed before selectedVin is overwritten below. Afterwards it would always be
        // false, and the per-car cleanup would never run.
        val changed = vehicle.vin != session.selectedVin
        session.selectedVin = vehicle.vin
        session.selectedCarType = vehicle.carType
        // An empty user nickname falls back to the official nickname.
        session.selectedNickname = vehicle.nickname.ifEmpty { vehicle.officialNickname }
        _powerTypeOverride.value = loadManualPowerType(vehicle.vin)
        withContext(Dispatchers.IO) { sessionStore.save(session) }
        // Reselecting the same car keeps its location, photo and calibration data. Only a real VIN
        // change clears them.
        if (changed) withContext(Dispatchers.IO) {
            VehicleLocationStore.clear(appContext)   // 磁盘上一辆的「最后一次最新坐标」——别让新车列表/详情读到旧 VIN 的点
            VehiclePlaceMemory.clear()               // 一车一份：清掉上一辆的位置名等缓存
            ParkingThumbMemory.clear()               // 上一辆的停车照尺寸
            clearOfficialPhoto()                     // 上一辆的官方相机/录影封面
            resetLocationAnchor()                    // 一车一份：不把上一辆的锚串到新车
            _locationCalibration.value = LocationCalibrationStore.load(appContext, vehicle.vin)
            runCatching { ChargeWatch.cancel(appContext) }   // 监测的是上一辆车的充电——换车即停
            VehicleWidget.clearCarCache(appContext)  // 换车立刻丢掉小组件的车图缓存
        }
        // Runs after the session is saved and per-car state is reset, so capabilities follow the
        // newly selected car.
        syncCapabilities()
    }

    // 登出会清除车辆身份和会话派生状态。
    suspend fun logout() {
        withContext(Dispatchers.IO) {
            sessionStore.clear()
            // Wrapped so a failure here does not skip the remaining cleanup in this block.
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
        withContext(Dispatchers.IO) {
            sessionStore.clear()
            ControlFailure.clearSessionExpired(appContext)
            _status.value = null
            _lastUpdated.value = 0L
            // Clearing the saved mirror stops the next launch from restoring the expired session's
            // status.
            runCatching { statusPrefs.edit().clear().apply() }
            runCatching { VehicleWidget.render(appContext) }
        }
    }

    // APP 内自更新。
    fun currentVersion(): String = "1.1.33"

    /**
     * Null when no version has been dismissed.
     */
    fun dismissedVersion(): String? =
        updatePrefs.getString("dismissed_version", null)

    fun setDismissedVersion(version: String) {
        updatePrefs.edit().putString("dismissed_version", version).apply()
    }

    fun updateCheckMode(): UpdateCheckMode {
        updatePrefs.getString("auto_check", null)?.let { return UpdateCheckPolicy.fromKey(it) }

        // 旧版按天数保存的设置迁移到新键。
        if (updatePrefs.contains("auto_check_days")) {
            // One-time migration: the days value is converted, stored under "auto_check", and the
            // old key is removed. Later calls then return from the early branch above.
            val mode = UpdateCheckPolicy.fromDays(
                updatePrefs.getInt("auto_check_days", UpdateCheckPolicy.DEFAULT.intervalDays),
            )
            updatePrefs.edit()
                .putString("auto_check", mode.key)
                .remove("auto_check_days")
                .apply()
            return mode
        }
        // Nothing is written here, so the default is recomputed on each call until a mode is set.
        return UpdateCheckPolicy.DEFAULT
    }

    fun setUpdateCheckMode(mode: UpdateCheckMode) {
        updatePrefs.edit().putString("auto_check", mode.key).apply()
    }

    fun lastUpdateCheckAt(): Long = updatePrefs.getLong("last_check_at", 0L)

    // 按检查模式和上次检查时间判断是否该自动检查更新。
    fun shouldAutoCheckUpdate(now: Long = System.currentTimeMillis()): Boolean =
        UpdateCheckPolicy.isDue(updateCheckMode(), lastUpdateCheckAt(), now)

}
