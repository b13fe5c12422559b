package com.garvibex.app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.garvibex.app.ApkUpdater
import com.garvibex.app.AppUpdateInfo
import com.garvibex.app.GitHubUpdate
import com.garvibex.app.LocationCalibration
import com.garvibex.app.LocationCalibrationStore
import com.garvibex.app.LocationCalibrator
import com.garvibex.app.OfficialParkingPhotoStore
import com.garvibex.app.OfficialPhotoStatus
import com.garvibex.app.ParkingPhotoSource
import com.garvibex.app.Session
import com.garvibex.app.UpdateCheckResult
import com.garvibex.app.VehicleLocationStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class AppRuntime(context: Context, private val session: Session) {
    private val appContext = context.applicationContext

    private val updatePrefs: SharedPreferences =
        appContext.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)

    private val _updateInfo = MutableStateFlow<AppUpdateInfo?>(null)
    suspend fun checkForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
        val info = runCatching { GitHubUpdate.latestRelease() }.getOrNull()
        // A failed fetch clears any pending update and does not record a check time.
        if (info == null) {
            _updateInfo.value = null
            return@withContext UpdateCheckResult.Failed
        }
        // 记录检查时间。
        updatePrefs.edit().putLong("last_check_at", System.currentTimeMillis()).apply()
        // If the version comparison throws, the release is treated as not newer.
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
        // FLAG_ACTIVITY_NEW_TASK is required because this starts from the application context, not
        // an Activity.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(i)
        true
    }.getOrDefault(false)

    /** 应用内下载（带进度）APK。 */
    suspend fun downloadUpdate(info: AppUpdateInfo, onProgress: (ApkUpdater.Progress) -> Unit = {}): Result<File> =
        withContext(Dispatchers.IO) {
            // Download errors come back as a failed Result rather than being thrown.
            runCatching { ApkUpdater.download(appContext, info, onProgress) }
        }

    /** 以系统应用安装器拉起 APK 安装页。 */
    fun installUpdate(file: File): Boolean = ApkUpdater.install(appContext, file)

    fun canInstallUpdate(): Boolean = ApkUpdater.canInstall(appContext)

    /** 更新位置校准；有变化时保存、清空位置缓存并重新映射缓存的车况。 */
    fun setLocationCalibration(next: LocationCalibration) {
        val sanitized = LocationCalibrator.sanitize(next)
        // No-op when the sanitized value is unchanged, so caches are not cleared for nothing.
        if (sanitized == _locationCalibration.value) return
        _locationCalibration.value = sanitized
        LocationCalibrationStore.save(appContext, session.selectedVin, sanitized)
        // Cached locations were derived with the old calibration, so they are dropped before the
        // cached status is rebuilt.
        VehicleLocationStore.clear(appContext)
        VehiclePlaceMemory.clear()
        remapCachedStatus()
    }

    private val statusPrefs: SharedPreferences =
        appContext.getSharedPreferences("status_cache", Context.MODE_PRIVATE)

    private val _status = MutableStateFlow<CarStatus?>(loadCachedStatus())
    val statusFlow: StateFlow<CarStatus?> = _status
    // 上次轮询成功的时间戳（ms）。首次还未跑过就为 0。
    private val _lastUpdatedAt = MutableStateFlow(0L)
    val lastUpdatedFlow: StateFlow<Long> = _lastUpdatedAt

    private val _locationCalibration = MutableStateFlow(
        LocationCalibrationStore.load(appContext, session.selectedVin),
    )
    val locationCalibration: StateFlow<LocationCalibration> = _locationCalibration

    private fun remapCachedStatus() {
        val raw = runCatching { statusPrefs.getString(statusCacheKey(session.selectedVin), null) }.getOrNull()
        if (raw.isNullOrBlank()) return
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // A cached entry that fails to build leaves the status null.
        _status.value = runCatching { buildStatus(o, observeCaps = false) }.getOrNull()
    }

    private val parkingPhotoPrefs: SharedPreferences =
        appContext.getSharedPreferences("parking_photo", Context.MODE_PRIVATE)
    /**
     * A missing or unrecognised stored name falls back to PHONE.
     */
    private val _parkingPhotoSource = MutableStateFlow(
        parkingPhotoPrefs.getString("parking_photo_source", null)
            ?.let { runCatching { ParkingPhotoSource.valueOf(it) }.getOrNull() }
            ?: ParkingPhotoSource.PHONE,
    )
    val parkingPhotoSource: StateFlow<ParkingPhotoSource> = _parkingPhotoSource

    /** 按本地已存的官方停车照给出初始状态。 */
    private fun seedOfficialPhotoStatus(): OfficialPhotoStatus {
        val vin = session.selectedVin
        if (vin.isBlank()) return OfficialPhotoStatus.Idle
        if (!OfficialParkingPhotoStore.hasPhoto(appContext, vin)) return OfficialPhotoStatus.Idle
        // Bumped on every Ready so two statuses with the same upload time still compare unequal.
        officialPhotoRevision++
        val uploadTimeMs = OfficialParkingPhotoStore.uploadTime(appContext, vin)
        return OfficialPhotoStatus.Ready(uploadTimeMs, officialPhotoRevision)
    }

    /**
     * Must stay declared above _officialPhotoStatus: properties initialize in order, so a later
     * declaration would reset to 0 after the seed had already bumped it.
     */
    private var officialPhotoRevision = 0

    private val _officialPhotoStatus = MutableStateFlow(seedOfficialPhotoStatus())
    val officialPhotoStatus: StateFlow<OfficialPhotoStatus> = _officialPhotoStatus

    /** 切换停车照来源并保存，同时清空缩略图缓存。 */
    fun setParkingPhotoSource(source: ParkingPhotoSource) {
        // Same source returns early, so the thumbnail cache is kept.
        if (_parkingPhotoSource.value == source) return
        _parkingPhotoSource.value = source
        parkingPhotoPrefs.edit().putString("parking_photo_source", source.name).apply()
        ParkingThumbMemory.clear()
    }

    private companion object
}
