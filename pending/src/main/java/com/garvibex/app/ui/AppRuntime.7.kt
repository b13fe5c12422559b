package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.garvibex.app.AcLiveState
import com.garvibex.app.BatteryPreheatState
import com.garvibex.app.ChargeStatus
import com.garvibex.app.Commands
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.Session
import com.garvibex.app.SessionStore
import com.garvibex.app.VehicleHomeStatus
import com.garvibex.app.VehiclePowerTypeResolver
import com.garvibex.app.VehicleSignals
import com.garvibex.app.VehicleStatusMapper
import com.garvibex.app.WeeklyEnergyData
import com.garvibex.app.WeeklyEnergyParser
import com.garvibex.app.geely.FuelCycle
import com.garvibex.app.geely.FuelLogStore
import com.garvibex.app.toStatusPowerType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * App-scoped runtime that owns the [Session] and the cached vehicle data.
 */
class AppRuntime(private val appContext: Context) {
    val session = Session(SessionStore(appContext))

    /** 车辆动力类型覆盖值，驱动续航路由 */
    private val _powerTypeOverride = mutableStateOf(SessionStore.VehiclePowerType.UNKNOWN)

    private val energyPrefs = appContext.getSharedPreferences("energy_cache", Context.MODE_PRIVATE)
    private val _weeklyEnergy = MutableStateFlow<WeeklyEnergyData?>(null)
    private val _fuelAnchor = MutableStateFlow<FuelCycle.FuelAnchor?>(null)
    private val _fuelComposition = MutableStateFlow<FuelCycle.WeeklyComposition?>(null)
    private val _fuelTrend = MutableStateFlow(FuelCycle.WeeklyTrend(emptyList(), emptyList()))
    private val fuelAnchorStore = FuelCycle.AnchorStore(appContext)

    private companion object

    /** 拉取周能效数据，15 分钟内视为新鲜。force=true 跳过新鲜度检查。
     *  请求前检查网络可用性，无网络时返回已有缓存。 */
    suspend fun refreshWeeklyEnergy(force: Boolean): WeeklyEnergyData? = withContext(Dispatchers.IO) {
        val vin = session.selectedVin
        // Without a VIN there is no cache key, so null is returned even when cached data exists.
        if (vin.isBlank()) return@withContext null
        val cached = _weeklyEnergy.value
        val now = System.currentTimeMillis()
        // Cached data is reused for 15 minutes after its capturedAt (15 × 60,000 = 900,000 ms).
        // force skips only this check, not the blank-VIN or network checks.
        if (!force && cached != null && now - cached.capturedAt < 15 * 60_000L) return@withContext cached

        // 无网络时保守返回已有缓存，绝不覆盖或更新 capturedAt
        if (!isNetworkAvailable()) {
            // The cache is returned as it stands, which may be null or stale.
            return@withContext cached
        }

        val api = LeapmotorApi(session)
        var combined: WeeklyEnergyData? = null

        // 1. 排名接口 (best-effort)
        val rankJson = runCatching { withNetworkRetry { api.getLastNWeeks100kmEcAndRank() } }.getOrNull()
        // Each endpoint is fetched and parsed on its own, so a failure in one leaves the other's
        // result usable.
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

        // Only a freshly fetched result is stamped with now. When nothing was fetched, the cache
        // keeps its old capturedAt, so the next call tries the network again.
        combined = combined?.copy(capturedAt = now)
        // 与已有缓存合并；本次未取到任何数据时保留已有缓存
        val merged = combined?.let { cached?.merge(it) ?: it } ?: cached
        // Nothing is published or persisted unless the merged data holds something. A failed
        // preference write is ignored, and the in-memory value is still updated.
        if (merged?.hasAny == true) {
            _weeklyEnergy.value = merged
            runCatching {
                // The cache is stored per VIN, so switching vehicles does not mix their data.
                energyPrefs.edit().putString(weeklyEnergyCacheKey(vin), merged.toJson().toString()).apply()
            }
        }
        // This is the previous cache when nothing new arrived, and it may be null.
        merged
    }

    /**
     * 重载本地加油锚点与统计。
     * 全部读自本机 [FuelLogStore]，离线可用。
     */
    suspend fun refreshFuelCycle() = withContext(Dispatchers.IO) {
        // An unreadable log is treated as an empty one instead of failing the refresh.
        val log = runCatching { FuelLogStore(appContext).samples() }.getOrDefault(emptyList())
        val persisted = fuelAnchorStore.load()
        val lastRefuel = FuelCycle.lastRefuelAnchor(log)
        // A persisted anchor takes precedence over one inferred from the last refuel.
        val anchor = persisted ?: lastRefuel
        // 无已存锚点时，将加油推断出的锚点落盘
        if (persisted == null && lastRefuel != null) {
            // An existing persisted anchor is never replaced here. The refuel-derived anchor is
            // saved only when none is stored yet, so later refuels do not move an anchor through
            // this path.
            fuelAnchorStore.save(lastRefuel)
        }
        _fuelAnchor.value = anchor
        _fuelComposition.value = FuelCycle.lastWeekComposition(log)
        _fuelTrend.value = FuelCycle.weeklyTrend(log)
    }

    /** 以当前累计 km 与当前燃油 SoC 落一个新锚点。返回是否成功锚定。 */
    fun restartFuelCycle(totalKm: Double?, fuelPercent: Int?): Boolean {
        // Null, zero or negative mileage cannot anchor a cycle. A null fuel percent is still
        // accepted.
        if (totalKm == null || totalKm <= 0) return false
        val anchor = FuelCycle.FuelAnchor(
            anchorTotalKm = totalKm,
            anchorTimestamp = System.currentTimeMillis(),
            anchorFuelSoc = fuelPercent
        )
        // The anchor is persisted before it is published, so a later refreshFuelCycle loads this
        // one instead of a refuel-derived anchor.
        fuelAnchorStore.save(anchor)
        _fuelAnchor.value = anchor
        return true
    }

    private fun buildStatus(st: JSONObject, observeCaps: Boolean = true): CarStatus {
        val electricRange = VehicleStatusMapper.electricRange(st)
        val fuelRange = VehicleStatusMapper.fuelRange(st)
        val pt = session.selectedCarType
        val overridePt = _powerTypeOverride.value
        // Both flags come from the same inputs. The when below tests the range-extender flag
        // first, so it wins if both are true.
        val isRangeExtender = VehiclePowerTypeResolver.isRangeExtender(st, overridePt, pt)
        val isFuelOnly = VehiclePowerTypeResolver.isFuelOnly(st, overridePt, pt)
        // 增程车优先综合续航，纯油车优先燃油续航，其余使用剩余续航
        val rangeText = when {
            // If the mode-specific range is missing, the branch falls back to the generic
            // remaining range.
            isRangeExtender -> VehicleStatusMapper.combinedRange(st)
                ?: VehicleStatusMapper.remainingRange(st, pt, overridePt.toStatusPowerType())
            isFuelOnly -> VehicleStatusMapper.fuelRange(st)
                ?: VehicleStatusMapper.remainingRange(st, pt, overridePt.toStatusPowerType())
            else -> VehicleStatusMapper.remainingRange(st, pt, overridePt.toStatusPowerType())
        }
        val ac = parseAcSetting(st)
        // Voltage and current are read once and reused twice: for display, and to compute charging
        // power as voltage × current when no power field is reported.
        val voltage = pick(st, "batteryVoltage", "1177", "chargeVoltage", "bmsVoltage")
        val current = pick(st, "batteryCurrent", "1178", "chargeCurrent", "bmsCurrent")
        val loc = resolveLocation(st)
        return CarStatus(
            batteryLevel = VehicleStatusMapper.soc(st),
            rangeText = rangeText,
            electricRangeText = electricRange,
            fuelRangeText = fuelRange,
            fuelSocText = VehicleStatusMapper.fuelSocPercent(st),
            isRangeExtender = isRangeExtender,
            isFuelOnly = isFuelOnly,
            engineOn = st.opt("engineStatus")?.toString()?.trim()?.let {
                // Codes 1 and 2 count as running and 0 and 3 as off. Any other value, including an
                // empty string, gives null rather than false.
                when (it) {
                    "running", "on", "1", "2" -> true
                    "off", "0", "3" -> false
                    else -> null
                }
            },
            coolantTemperature = numText(st.opt("coolantTemp")),
            avgFuelConsumptionL100km = numText(st.opt("avgFuel")),
            rangeMode = when (st.opt("rangeMode")?.toString()?.trim()) {
                "0" -> "CLTC"
                "1" -> "WLTC"
                else -> null
            },
            totalMileage = st.opt("totalMileage")?.toString()?.takeIf { it.isNotEmpty() },
            interiorTemperature = st.opt("interiorTemp")?.toString()?.takeIf { it.isNotEmpty() },
            locked = VehicleSignals.locked(st),
            isAcOn = parseAcOn(st),
            tires = parseTires(st),
            latitude = loc.latitude,
            longitude = loc.longitude,
            locationLabel = loc.hint,
            locationSeenAt = loc.seenAt,
            locationSource = loc.source,
            // AC runtime state
            acActualTemp = ac["temperature"],
            // 1941 风速 / 1943 循环 / 1945 前风窗除雾 / position=wshld 驱动除霜
            acWindLevel = AcLiveState.windLevel(pick(st, "acAirVolume", "1941"), ac["windlevel"]),
            acCirculation = AcLiveState.circle(
                pick(st, "recirculationMode", "1943"),
                when (ac["circle"]) { "0", "out" -> "外循环"; "1", "in" -> "内循环"; else -> null }
            ),
            acDefrostStatus = ac["position"]?.trim()?.takeIf { it == "all" || it == "wshld" },
            acMode = ac["mode"]?.trim()?.takeIf { it in Commands.AC_MODES },
            acWindshieldDefrost = VehicleSignals.bool(pick(st, "windshieldDefrost", "1945")),
            // 其他车辆状态
            trunkOpen = parseTrunkOpen(st),
            windowOpen = parseWindowOpen(st, pt),
            sunshadeOpen = parseSunshadeOpen(st),
            drivingStatus = parseDrivingStatus(st),
            speed = st.opt("speed")?.toString()?.trim()?.takeIf { it.isNotEmpty() },
            gear = formatGear(st.opt("gearStatus")),
            isDriving = runCatching { VehicleSignals.isDriving(st) }.getOrNull(),
            vehicleShutDown = VehicleHomeStatus.isVehicleShutDown(
                keyOff = st.opt("bcmKeyPositionOn3"),
                state = st.opt("vehicleState"),
                parkingBrake = st.opt("parkingBrakeState"),
                locked = VehicleSignals.locked(st),
                gear = formatGear(st.opt("gearStatus"))
            ),
            chargeState = ChargeStatus.state(st),
            healthyCharge = parseOnOff(pick(st, "healthyChargeEnabled", "48")),
            // 充电状态
            chargingPower = formatValue(pick(st, "chargingPower", "chargePower", "chargePowerKw"), "kW")
                ?: ChargeStatus.electricalPower(voltage, current),
            chargeTimeLeft = parseChargeTimeLeft(st),
            chargeRemainMinutes = pick(st, "chargeRemainTime", "1200")?.toString()?.trim()?.toIntOrNull()?.takeIf { it >= 0 },
            chargeVoltage = formatValue(voltage, "V"),
            chargeCurrent = formatValue(absoluteCurrent(current), "A"),
            batteryTemperature = formatValue(pick(st, "minBatteryTemp", "1182", "batteryTemp", "batteryTemperature", "packTemp"), "°C"),
            // 其他车辆状态
            sunroofOpen = parseSunroofOpen(st),
            frunkOpen = parseFrunkOpen(st),
            sentryModeOn = parseSentryOn(st),
            batteryPreheat = BatteryPreheatState.fromRaw(pick(st, "batteryThermalRequest", "1186")),
            doorStatus = parseDoors(st),
            isCharging = parseCharging(st),
            chargeCableConnected = parseChargeCableConnected(st),
            seatHeating = SeatLevels(
                driver = seatLevel(st, "driverSeatHeating", "2100"),
                passenger = seatLevel(st, "passengerSeatHeating", "2118"),
                rearLeft = seatLevel(st, "leftRearSeatHeating", "1879"),
                rearRight = seatLevel(st, "rightRearSeatHeating", "1880")
            ),
            seatVentilation = SeatLevels(
                driver = seatLevel(st, "driverSeatVentilation", "2101"),
                passenger = seatLevel(st, "passengerSeatVentilation", "2119"),
                rearLeft = seatLevel(st, "leftRearSeatVentilation", "3727"),
                rearRight = seatLevel(st, "rightRearSeatVentilation", "3728")
            ),
            // steeringWheelHeating clamp 到 0-2：0=关, 1=1档, 2 表示 >=2 的值
            steeringWheelHeating = seatLevel(st, "steeringWheelHeating", "1816")?.coerceIn(0, 2),
            mirrorHeating = parseOnOff(pick(st, "rearviewMirrorHeating", "49", "50")),
            refrigeratorOn = parseFridge(st)
        ).also {
            // Passing observeCaps = false builds the status without the capability side effect.
            if (observeCaps) observeCapabilities(st)
        }
    }
}
