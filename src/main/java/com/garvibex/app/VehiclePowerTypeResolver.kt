package com.garvibex.app

import org.json.JSONObject

/**
 * 判定车辆能源形态：用户手动指定的优先；否则看车况——既报电量又报油量为增程，只报油量为纯油。
 */
object VehiclePowerTypeResolver {
    fun isRangeExtender(st: JSONObject, override: SessionStore.VehiclePowerType?, carType: String): Boolean =
        resolve(st, override, carType) == SessionStore.VehiclePowerType.RANGE_EXTENDER

    fun isFuelOnly(st: JSONObject, override: SessionStore.VehiclePowerType?, carType: String): Boolean =
        resolve(st, override, carType) == SessionStore.VehiclePowerType.FUEL

    private fun resolve(
        st: JSONObject,
        override: SessionStore.VehiclePowerType?,
        carType: String,
    ): SessionStore.VehiclePowerType {
        if (override != null && override != SessionStore.VehiclePowerType.UNKNOWN) return override
        if (carType.contains("增程")) return SessionStore.VehiclePowerType.RANGE_EXTENDER
        val battery = listOf("soc", "bmsSoc", "batterySoc").any { ClimateSignalValue.raw(st.opt(it)) != null }
        val fuel = listOf("fuelSoc", "fuelLiter").any { ClimateSignalValue.raw(st.opt(it)) != null }
        return when {
            battery && fuel -> SessionStore.VehiclePowerType.RANGE_EXTENDER
            fuel -> SessionStore.VehiclePowerType.FUEL
            battery -> SessionStore.VehiclePowerType.PURE_ELECTRIC
            else -> SessionStore.VehiclePowerType.UNKNOWN
        }
    }
}

/** 手动指定的能源形态 → 续航取值用的形态；未指定为 UNKNOWN。 */
fun SessionStore.VehiclePowerType?.toStatusPowerType(): SessionStore.VehiclePowerType =
    this ?: SessionStore.VehiclePowerType.UNKNOWN
