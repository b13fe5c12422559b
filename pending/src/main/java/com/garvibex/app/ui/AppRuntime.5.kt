package com.garvibex.app.ui

import android.content.Context
import com.garvibex.app.ChassisPhotoQuery
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.MileageEnergySummary
import com.garvibex.app.OfficialParkingPhotoStore
import com.garvibex.app.OfficialPhotoStatus
import com.garvibex.app.OfficialThumbMemory
import com.garvibex.app.Session
import com.garvibex.app.VehicleCapabilities
import com.garvibex.app.VehicleCapabilityDetector
import com.garvibex.app.WeeklyEnergyData
import com.garvibex.app.geely.FuelCycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppRuntime(context: Context) {
    private val appContext = context.applicationContext
    val session = Session(appContext)

    private val _status = MutableStateFlow<CarStatus?>(null)

    private val capabilityPrefs = appContext.getSharedPreferences("leap_vehicle_capabilities", Context.MODE_PRIVATE)
    private var capabilityVin: String? = null
    private val _capabilities = MutableStateFlow(VehicleCapabilities.EMPTY)
    private val statusPrefs = appContext.getSharedPreferences("leap_status_v3", Context.MODE_PRIVATE)
    private val _lastUpdated = MutableStateFlow(0L)

    val mileageEnergyFlow: StateFlow<MileageEnergySummary?> = MutableStateFlow(null)
    val weeklyEnergyFlow: StateFlow<WeeklyEnergyData?> = MutableStateFlow(null)
    val fuelAnchorFlow: StateFlow<FuelCycle.FuelAnchor?> = MutableStateFlow(null)
    val fuelCompositionFlow: StateFlow<FuelCycle.WeeklyComposition?> = MutableStateFlow(null)
    val fuelTrendFlow: StateFlow<FuelCycle.WeeklyTrend?> = MutableStateFlow(null)

    private val _officialPhotoStatus = MutableStateFlow<OfficialPhotoStatus>(OfficialPhotoStatus.Idle)
    private var officialAutoFetchVin: String? = null
    private var officialPhotoRevision = 0

    // 舒适项乐观缓存：指令发出后立即在 UI 显示目标值，逻辑本身见 ComfortOptimistic
    private val comfortLock = Any()
    private var comfortPending: List<ComfortOptimistic.Pending> = emptyList()

    /**
     * 拉取官方停车照片。非强制时每个 VIN 只自动拉取一次，且本地已有照片则跳过。
     */
    suspend fun refreshOfficialPhoto(force: Boolean) {
        withContext(Dispatchers.IO) {
            val vin = session.selectedVin
            if (vin.isBlank()) {
                _officialPhotoStatus.value = OfficialPhotoStatus.Failed("\u672a\u767b\u5f55")
                return@withContext
            }
            if (!force) {
                if (officialAutoFetchVin == vin) return@withContext
                // The VIN is marked before the stored-photo check, so a VIN that already has a
                // photo is also skipped next time. Non-forced calls run at most once per VIN until
                // clearOfficialPhoto resets this.
                officialAutoFetchVin = vin
                if (OfficialParkingPhotoStore.hasPhoto(appContext, vin)) return@withContext
            }
            _officialPhotoStatus.value = OfficialPhotoStatus.Loading
            val api = LeapmotorApi(session)
            val query = runCatching { withNetworkRetry { api.queryParkingPhoto() } }
                .getOrElse { ChassisPhotoQuery.Failed(UserMessage.of(it, "\u7167\u7247\u6ca1\u53d6\u5230\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")) }
            _officialPhotoStatus.value = when (query) {
                is ChassisPhotoQuery.Found -> {
                    // A download exception becomes null and is reported like a failed save.
                    val bitmap = runCatching { api.downloadParkingPhotoBitmap(query.photo.secureUrl) }.getOrNull()
                    if (bitmap != null && OfficialParkingPhotoStore.save(appContext, vin, bitmap, query.photo.uploadTimeMs)) {
                        // The revision increases on every successful save, so two Ready states
                        // with the same upload time still differ.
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

    private fun clearOfficialPhoto() {
        runCatching { OfficialParkingPhotoStore.clear(appContext) }
        OfficialThumbMemory.clear()
        officialAutoFetchVin = null
        _officialPhotoStatus.value = OfficialPhotoStatus.Idle
    }

    /**
     * Unlike clearOfficialPhoto, this keeps officialAutoFetchVin, so a non-forced refresh will not
     * fetch again for the same VIN.
     */
    fun deleteOfficialPhoto() {
        runCatching { OfficialParkingPhotoStore.delete(appContext) }
        OfficialThumbMemory.clear()
        _officialPhotoStatus.value = OfficialPhotoStatus.Idle
    }

    private fun rememberComfortTarget(commandName: String) {
        val p = ComfortOptimistic.targetOf(commandName, System.currentTimeMillis()) ?: return
        synchronized(comfortLock) {
            // At most one pending target per field. A newer command replaces the older one and is
            // appended last.
            comfortPending = comfortPending.filterNot { it.field == p.field } + p
            // With no status yet, nothing is shown, but the target stays pending for the next
            // mergeComfortOptimistic.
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
        val m = ComfortOptimistic.merge(status, comfortPending, System.currentTimeMillis())
        // Pending is replaced by what merge returns, so entries it drops are not applied again.
        comfortPending = m.pending
        m.status
    }

    private fun statusCacheKey(vin: String) = "status_$vin"
    private fun statusTimeKey(vin: String) = "status_time_$vin"

    private fun cacheStatus(vin: String, st: JSONObject) {
        if (vin.isBlank()) return
        runCatching {
            val raw = st.toString()
            // The limit is 256 * 1024 = 262144 characters. A larger frame is not cached, and the
            // previous snapshot and its time are kept.
            if (raw.length <= 256 * 1024) statusPrefs.edit().putString(statusCacheKey(vin), raw).putLong(statusTimeKey(vin), System.currentTimeMillis()).apply()
        }
    }

    fun loadCachedStatus(vin: String = session.selectedVin) {
        val raw = runCatching { statusPrefs.getString(statusCacheKey(vin), null) }.getOrNull()
        // A missing cache clears both values, so the previous VIN's status is not shown.
        if (raw.isNullOrBlank()) {
            _status.value = null
            _lastUpdated.value = 0L
            return
        }
        val json = runCatching { JSONObject(raw) }.getOrNull()
        // Unparseable JSON or a buildStatus failure leaves status null, while the time is still
        // read from prefs.
        _status.value = json?.let { runCatching { buildStatus(it, false) }.getOrNull() }
        _lastUpdated.value = runCatching { statusPrefs.getLong(statusTimeKey(vin), 0L) }.getOrDefault(0L)
        StatusSnapshot.put(_status.value, _lastUpdated.value)
    }

    private fun syncCapabilities() {
        val vin = session.selectedVin
        // Capabilities are reloaded only when the VIN changes, including to or from blank.
        if (vin == capabilityVin) return
        capabilityVin = vin
        _capabilities.value = loadCapabilities(vin)
    }

    private fun loadCapabilities(vin: String): VehicleCapabilities {
        if (vin.isBlank()) return VehicleCapabilities.EMPTY
        val raw = capabilityPrefs.getString("caps_$vin", null) ?: return VehicleCapabilities.EMPTY
        return runCatching { VehicleCapabilities.fromJson(JSONObject(raw)) }.getOrDefault(VehicleCapabilities.EMPTY)
    }

    // 根据状态帧探测车辆能力，与已知能力合并，有变化才落盘并发布
    private fun observeCapabilities(st: JSONObject) {
        val vin = session.selectedVin
        if (vin.isBlank()) return
        // The in-memory value is used only when it belongs to this VIN, so capabilities of
        // different VINs are never merged.
        val current = if (capabilityVin == vin) _capabilities.value else loadCapabilities(vin)
        val detected = VehicleCapabilityDetector.detect(st, session.selectedCarType)
        val merged = VehicleCapabilityDetector.merge(current, detected)
        // Writing only on change avoids a prefs write per frame. Setting capabilityVin stops
        // syncCapabilities from reloading over this value.
        if (merged != current) {
            capabilityPrefs.edit().putString("caps_$vin", merged.toJson().toString()).apply()
            capabilityVin = vin
            _capabilities.value = merged
        }
    }

    private companion object
}
