package com.garvibex.app.ui

import android.content.Context
import android.content.SharedPreferences
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.MileageEnergyParser
import com.garvibex.app.MileageEnergySummary
import com.garvibex.app.OwnershipStats
import com.garvibex.app.Session
import com.garvibex.app.WeeklyEnergyData
import com.garvibex.app.geely.FuelLogStore
import com.garvibex.app.geely.TokenStore
import com.garvibex.app.geely.VoltHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppRuntime(context: Context, val session: Session) {
    private val appContext = context.applicationContext

    private val _status = MutableStateFlow(CarStatus(loading = true))
    private val _lastUpdated = MutableStateFlow(0L)
    private val _mileageEnergy = MutableStateFlow<MileageEnergySummary?>(null)
    private val _weeklyEnergy = MutableStateFlow<WeeklyEnergyData?>(null)

    private val energyPrefs: SharedPreferences = appContext.getSharedPreferences("cache", Context.MODE_PRIVATE)

    private companion object

    suspend fun refreshStatus(): CarStatus = withContext(Dispatchers.IO) {
        val api = LeapmotorApi(session)
        val st = withNetworkRetry { api.getVehicleState() }
        // These records are side effects; any failure here is swallowed so the status update below
        // still happens.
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
            // Any non-zero integer means on; a non-integer value leaves the stored flag unchanged.
            st.opt("acSwitch")?.toString()?.toIntOrNull()?.let { tok.setAcOn(it != 0) }
        }
        runCatching { refreshFuelCycle() }
        val status = mergeComfortOptimistic(buildStatus(st))
        // The raw state is cached, not the merged status.
        cacheStatus(session.selectedVin, st)
        _status.value = status
        _lastUpdated.value = System.currentTimeMillis()
        runCatching {
            journal.observeChargeCycle(status.chargeState, status.soc, OwnershipStats.kmFromText(status.totalMileage))
            com.garvibex.app.journal.ChargeWatch.reschedule(appContext, status.chargeState, status.chargeRemainMinutes)
        }
        StatusSnapshot.put(status, _lastUpdated.value)
        runCatching { com.garvibex.app.widget.VehicleWidget.render(appContext, this@AppRuntime, force = true) }
        status
    }

    // ---- 里程与能耗：按车缓存 ----
    private fun energyCacheKey(vin: String) = "energy_$vin"

    fun loadCachedMileageEnergy(vin: String = session.selectedVin) {
        val raw = runCatching { energyPrefs.getString(energyCacheKey(vin), null) }.getOrNull()
        // A missing, blank or unparsable entry clears the flow, so another vehicle's data is never
        // left showing.
        _mileageEnergy.value = if (raw.isNullOrBlank()) {
            null
        } else {
            runCatching { MileageEnergySummary.fromJson(JSONObject(raw)) }.getOrNull()
        }
    }

    suspend fun refreshMileageEnergy(force: Boolean = false): MileageEnergySummary? = withContext(Dispatchers.IO) {
        val vin = session.selectedVin
        if (vin.isBlank()) return@withContext null
        var current = _mileageEnergy.value
        // Values younger than 15 minutes (15 * 60_000 = 900,000 ms) are returned without a
        // request, unless force is set.
        if (!force && current != null && System.currentTimeMillis() - current.capturedAt < 15 * 60_000L) {
            return@withContext current
        }
        // Offline, the held value is returned as it is, even if stale.
        if (!isNetworkAvailable()) return@withContext current

        val api = LeapmotorApi(session)
        // The lifetime and recent requests fail independently; each result is merged onto what is
        // already held, so one failure keeps the other's data.
        runCatching {
            withNetworkRetry { api.getMileageEnergy() }
        }.getOrNull()?.let { resp ->
            MileageEnergyParser.parseLifetime(resp)?.let { current = current?.refreshedBy(it) ?: it }
        }
        runCatching {
            withNetworkRetry { api.getRecentMileageEnergy() }
        }.getOrNull()?.let { resp ->
            MileageEnergyParser.parseRecent(resp)?.let { current = current?.refreshedBy(it) ?: it }
        }
        // Only a summary with some data is published and cached; an empty one is still returned
        // but leaves the flow and the stored copy untouched.
        current?.takeIf { it.hasAny }?.let { latest ->
            _mileageEnergy.value = latest
            runCatching { energyPrefs.edit().putString(energyCacheKey(vin), latest.toJson().toString()).apply() }
        }
        current
    }

    // ---- 每周能耗（按车缓存） ----
    private fun weeklyEnergyCacheKey(vin: String) = "weekly_$vin"

    fun loadCachedWeeklyEnergy(vin: String = session.selectedVin) {
        val raw = runCatching { energyPrefs.getString(weeklyEnergyCacheKey(vin), null) }.getOrNull()
        _weeklyEnergy.value = if (raw.isNullOrBlank()) {
            null
        } else {
            runCatching { WeeklyEnergyData.fromJson(JSONObject(raw)) }.getOrNull()
        }
    }

}
