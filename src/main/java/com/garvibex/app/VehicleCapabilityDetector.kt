/*
 * Works out which optional features a vehicle has from one signal snapshot, and combines
 * snapshots. detect checks each feature's keys in the signals object, judges the sunroof by its
 * opening value and the frunk by car type. merge ORs each flag with an earlier result, so a
 * feature once reported stays true. The JSON helpers count a key only when it holds a non-null
 * value.
 */
package com.garvibex.app

import org.json.JSONObject

object VehicleCapabilityDetector {
    /**
     * A reading outside 0..10, such as -1 or 255, counts as no sunroof.
     */
    private val VALID_SUNROOF_OPENING = 0..10
    /**
     * Matches D19 in any case, bounded by non-alphanumerics or string ends: "model-d19" matches,
     * "D190" does not.
     */
    private val FRUNK_MODEL = Regex("(?i)(^|[^A-Za-z0-9])D19([^A-Za-z0-9]|$)")

    // 车型中含独立的 D19 标识时视为带前备箱
    fun supportsFrunk(carType: String?): Boolean = FRUNK_MODEL.containsMatchIn(carType.orEmpty())

    // 按信号键是否存在且非空判断能力，天窗另需开度值在有效范围内
    fun detect(signals: JSONObject, carType: String? = null): VehicleCapabilities {
        // Returns null when no key has a usable number, and then the sunroof is reported absent.
        val sunroofOpening = signals.intOf("sunroofOpening", "1718")
        val sunroofEquipped = sunroofOpening != null && sunroofOpening in VALID_SUNROOF_OPENING
        return VehicleCapabilities(
            fridge = signals.hasAny(
                "fridgeSwitch",
                "fridgeMode",
                "fridgeTargetTemp",
                "fridgeStatus",
                "fridgeStyle",
                "10707",
                "10708",
                "10709",
                "10711"
            ),
            sunroof = sunroofEquipped,
            sentry = signals.hasAny("sentryMode", "sentryStatus", "sentrySwitch", "3636"),
            seatHeating = SeatCapability(
                driver = signals.hasAny("driverSeatHeating", "2100"),
                passenger = signals.hasAny("passengerSeatHeating", "2118"),
                leftRear = signals.hasAny("leftRearSeatHeating", "1879"),
                rightRear = signals.hasAny("rightRearSeatHeating", "1880")
            ),
            seatVentilation = SeatCapability(
                driver = signals.hasAny("driverSeatVentilation", "2101"),
                passenger = signals.hasAny("passengerSeatVentilation", "2119"),
                leftRear = signals.hasAny("leftRearSeatVentilation", "3727"),
                rightRear = signals.hasAny("rightRearSeatVentilation", "3728")
            ),
            steeringWheelHeating = signals.hasAny("steeringWheelHeating", "1816"),
            mirrorHeating = signals.hasAny(
                "rearviewMirrorHeating",
                "leftMirrorHeating",
                "rightMirrorHeating",
                "49",
                "50"
            ),
            frunk = supportsFrunk(carType)
        )
    }

    // 任一快照中具备的能力即视为具备
    fun merge(previous: VehicleCapabilities?, current: VehicleCapabilities): VehicleCapabilities {
        // A null previous means this is the first snapshot, so current is returned as is.
        if (previous == null) return current
        return VehicleCapabilities(
            fridge = previous.fridge || current.fridge,
            sunroof = previous.sunroof || current.sunroof,
            sentry = previous.sentry || current.sentry,
            seatHeating = previous.seatHeating.merge(current.seatHeating),
            seatVentilation = previous.seatVentilation.merge(current.seatVentilation),
            steeringWheelHeating = previous.steeringWheelHeating || current.steeringWheelHeating,
            mirrorHeating = previous.mirrorHeating || current.mirrorHeating,
            frunk = previous.frunk || current.frunk
        )
    }

    /**
     * ORs each seat separately, so driver heating seen in one snapshot and passenger heating in
     * another both end up true.
     */
    private fun SeatCapability.merge(other: SeatCapability): SeatCapability =
        SeatCapability(
            driver = driver || other.driver,
            passenger = passenger || other.passenger,
            leftRear = leftRear || other.leftRear,
            rightRear = rightRear || other.rightRear
        )

    /**
     * A key holding JSON null does not count. No paths gives false.
     */
    private fun JSONObject.hasAny(vararg paths: String): Boolean = paths.any { path ->
        has(path) && !isNull(path)
    }

    private fun JSONObject.intOf(vararg paths: String): Int? {
        // A key present with JSON null still counts as found. Its "null" text then parses to
        // nothing, and later keys are not tried.
        val value = paths.firstNotNullOfOrNull { path -> opt(path) }
        // Going through text handles both numbers and numeric strings, and toInt truncates: " 7.9
        // " gives 7, while "abc" gives null.
        return value?.toString()?.trim()?.toDoubleOrNull()?.toInt()
    }
}
