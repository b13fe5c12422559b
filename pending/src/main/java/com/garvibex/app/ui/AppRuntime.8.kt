package com.garvibex.app.ui

import android.content.Context
import com.garvibex.app.ChargeStatus
import com.garvibex.app.FridgeMode
import com.garvibex.app.FridgeStyle
import com.garvibex.app.LocationAnchor
import com.garvibex.app.LocationAnchorRule
import com.garvibex.app.LocationCalibration
import com.garvibex.app.LocationCalibrator
import com.garvibex.app.TrunkState
import com.garvibex.app.TrunkStateMapper
import com.garvibex.app.VehicleHomeStatus
import com.garvibex.app.VehicleLocationAnchorStore
import com.garvibex.app.VehicleLocationDiagnostics
import com.garvibex.app.VehicleLocationDomain
import com.garvibex.app.VehicleLocationRules
import com.garvibex.app.VehicleSignals
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class AppRuntime(private val appContext: Context) {
    private var locationAnchor: LocationAnchor? = null
    private var locationAnchorLoaded = false
    private val _locationCalibration = MutableStateFlow<LocationCalibration>(LocationCalibration.NONE)

    private companion object

    private fun parseTires(st: JSONObject): List<TireInfo> {
        val wheels = listOf(
            Triple("左前", "leftFrontTirePressure", "leftFrontTirePressureState"),
            Triple("右前", "rightFrontTirePressure", "rightFrontTirePressureState"),
            Triple("左后", "leftRearTirePressure", "leftRearTirePressureState"),
            Triple("右后", "rightRearTirePressure", "rightRearTirePressureState")
        )
        return wheels.mapNotNull { (name, pressureKey, stateKey) ->
            val bar = formatPressureKpa(st.opt(pressureKey))
            val base = pressureKey.removeSuffix("Pressure")
            // For leftFrontTirePressure the base is leftFrontTire, so keys are tried in order from
            // leftFrontTireTemperature to leftFrontTireTireTemp.
            val temp = listOf(
                "${base}Temperature",
                "${base}Temp",
                "${base}TireTemperature",
                "${base}TireTemp"
            ).firstNotNullOfOrNull { key -> formatValue(st.opt(key), "°C") }
            // A missing or unreadable state counts as no alarm.
            val alarm = optBool(st, stateKey) ?: false
            // A wheel with no pressure, temperature or state key is dropped, so the list can hold
            // fewer than four entries.
            if (bar != null || temp != null || st.opt(stateKey) != null) {
                TireInfo(name, bar, temp, alarm)
            } else null
        }
    }

    private fun parseTrunkOpen(st: JSONObject): Boolean? =
        when (TrunkStateMapper.fromSignal(st.opt("bbcmBackDoorStatus") ?: st.opt("1281"))) {
            TrunkState.OPEN -> true
            TrunkState.CLOSED -> false
            TrunkState.UNKNOWN -> null
        }

    private fun parseWindowOpen(st: JSONObject, carType: String): Boolean? {
        // Null when this car type reports no window telemetry, keeping unknown apart from closed.
        if (!VehicleSignals.hasWindowTelemetry(st, carType)) return null
        return VehicleSignals.openWindowLabels(st, carType).isNotEmpty()
    }

    private fun parseSunshadeOpen(st: JSONObject): Boolean? {
        val roof = percentValue(st, "roofOpening", "1724")
        val sunroof = percentValue(st, "sunroofOpening", "1718")
        // Roof opening takes precedence, and sunroof is used only when roof is absent or
        // unparsable. Any percentage above zero counts as open.
        return roof?.let { it > 0 }
            ?: sunroof?.let { it > 0 }
    }

    private fun parseSunroofOpen(st: JSONObject): Boolean? {
        val opening = percentValue(st, "sunroofOpening", "1718")
        return opening?.let { it > 0 }
    }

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
        val result = DoorStates(
            fl = parseOnOff(pick(st, "lbcmDriverDoorStatus", "1277")),
            fr = parseOnOff(pick(st, "rbcmDriverDoorStatus", "1278")),
            rl = parseOnOff(pick(st, "lbcmLeftRearDoorStatus", "1279")),
            rr = parseOnOff(pick(st, "rbcmRightRearDoorStatus", "1280")),
            frontTrunk = parseOnOff(pick(st, "hoodStatus", "fbcmHoodStatus", "1282", "1276"))
        )
        return if (result.hasAnySignal) result else null
    }

    private fun parseSentryOn(st: JSONObject): Boolean? =
        parseOnOff(pick(st, "sentryMode", "sentryStatus", "sentrySwitch", "sentry"))

    private fun parseCharging(st: JSONObject): Boolean? =
        when (pick(st, "chargingStatus", "chargeStatus", "chargingState", "chargeState")?.toString()?.trim()?.lowercase()) {
            "1", "2", "true", "charging", "charge" -> true
            "0", "false", "stop", "idle", "not_charging" -> false
            else -> null
        }

    private fun parseChargeCableConnected(st: JSONObject): Boolean? {
        val direct = when (pick(st, "chargeGunStatus", "gunStatus", "chargeCableStatus", "chargeConnectorStatus")?.toString()?.trim()?.lowercase()) {
            "1", "2", "true", "connected" -> true
            "0", "false", "disconnected" -> false
            else -> null
        }
        if (direct != null) return direct
        val state = ChargeStatus.state(st)
        // With no gun signal, charge state or input fields, the result stays unknown rather than
        // guessed.
        if (state == null && st.opt("acInputSlowCharge") == null && st.opt("dcInputFastCharge") == null) {
            return null
        }
        return ChargeStatus.gunConnected(
            st.opt("acInputSlowCharge"),
            st.opt("dcInputFastCharge"),
            state
        )
    }

    private fun seatLevel(st: JSONObject, vararg keys: String): Int? {
        val raw = keys.firstNotNullOfOrNull { st.opt(it) } ?: return null
        // The first present key is used even if it does not parse, and then no later key is tried.
        // Example: "2.7" gives 2, "5" gives 3 and "-1" gives 0.
        return raw.toString().trim().toDoubleOrNull()?.toInt()?.coerceIn(0, 3)
    }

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
        // Null only when all four fridge fields are absent.
        if (statusOn == null && tempRaw == null && modeRaw == null && styleRaw == null) return null
        return FridgeSnapshot(
            on = statusOn,
            mode = FridgeMode.fromSignal(modeRaw?.toString()?.trim()?.toIntOrNull()),
            style = FridgeStyle.fromSignal(styleRaw?.toString()?.trim()?.toIntOrNull()),
            tempC = tempRaw?.toString()?.trim()?.toDoubleOrNull()?.toInt()
        )
    }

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
        // This coarse fallback applies only when no detailed state resolved.
        return when (st.opt("vehicleState")?.toString()?.trim()?.toIntOrNull()) {
            0 -> "已驻车"
            1 -> "已启动"
            else -> null
        }
    }

    private fun formatGear(value: Any?): String? {
        // JSONObject.NULL counts as absent. An unrecognised gear is returned trimmed but not
        // uppercased.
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
     * The first present key wins. An explicit JSON null is JSONObject.NULL, which is non-null, so
     * it is picked and its text "null" falls to each caller's else branch.
     */
    private fun pick(st: JSONObject, vararg keys: String): Any? = keys.firstNotNullOfOrNull { st.opt(it) }

    private fun parseChargeTimeLeft(st: JSONObject): String? {
        val raw = listOf("chargeTimeLeft", "chargeTimeRemaining", "remainingChargeTime", "chargeRemainTime")
            .firstNotNullOfOrNull { st.opt(it) } ?: return null
        val minutes = raw.toString().toDoubleOrNull()?.toLong()
        return when {
            minutes == null -> raw.toString().trim().ifEmpty { null }
            // Example: 135 gives "2 小时 45 分", 120 gives "2 小时" and 30 gives "30 分钟". "90.9" is
            // truncated to 90. Non-numeric text is returned trimmed, and blank text gives null.
            minutes >= 60 -> "${minutes / 60} 小时${if (minutes % 60 == 0L) "" else " ${minutes % 60} 分"}"
            else -> "$minutes 分钟"
        }
    }

    private fun percentValue(st: JSONObject, namedKey: String, numericKey: String): Double? {
        val raw = st.opt(namedKey) ?: st.opt(numericKey) ?: return null
        // Example: "35%" gives 35.0.
        return raw.toString().trim().removeSuffix("%").toDoubleOrNull()
    }

    private fun resolveLocation(st: JSONObject): ResolvedLocation {
        // The JSON is copied into a plain map because the location helpers read from a Map.
        val values = HashMap<String, Any?>().apply {
            st.keys().forEach { put(it, st.opt(it)) }
        }
        val candidate = VehicleLocationDomain.selectUsable(values)
        val rawLat = candidate.pair.latitude?.toString()?.toDoubleOrNull()
        val rawLon = candidate.pair.longitude?.toString()?.toDoubleOrNull()
        val valid = VehicleLocationRules.isValid(rawLat, rawLon)
        // The offset is applied only to valid coordinates; invalid ones fall through unchanged,
        // possibly null.
        val offset = if (valid) {
            LocationCalibrator.apply(rawLat!!, rawLon!!, _locationCalibration.value)
        } else null
        val lat = offset?.first ?: rawLat
        val lon = offset?.second ?: rawLon
        val diagnostic = VehicleLocationDiagnostics.describe(values)
        val anchorSince = if (valid) {
            // The anchor is tracked on raw coordinates, so changing the calibration does not move
            // it or reset its since time.
            trackLocationAnchor(rawLat!!, rawLon!!, System.currentTimeMillis())
        } else 0L
        val sourceLabel = if (valid) {
            VehicleLocationDiagnostics.describeSource(values)
        } else null
        return ResolvedLocation(lat, lon, diagnostic, anchorSince, sourceLabel)
    }

    private fun trackLocationAnchor(lat: Double, lon: Double, now: Long): Long {
        // The stored anchor is loaded once, on the first valid fix, and later calls work from
        // memory.
        if (!locationAnchorLoaded) {
            locationAnchor = VehicleLocationAnchorStore.load(appContext)
            locationAnchorLoaded = true
        }
        val before = locationAnchor
        // A null from the rule gives 0, the same value an invalid location yields.
        val next = LocationAnchorRule.next(before, lat, lon, now) ?: return 0L
        // Storage is written only when the anchor is new or its since time changed, so repeated
        // fixes at the same anchor update memory without rewriting storage.
        if (before == null || next.since != before.since) {
            VehicleLocationAnchorStore.save(appContext, next)
        }
        locationAnchor = next
        return next.since
    }

    private fun resetLocationAnchor() {
        locationAnchor = null
        // Marking it loaded stops trackLocationAnchor from reading the saved anchor back over the
        // cleared one.
        locationAnchorLoaded = true
        VehicleLocationAnchorStore.save(appContext, null)
    }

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

}
