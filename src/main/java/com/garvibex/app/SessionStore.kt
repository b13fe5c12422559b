package com.garvibex.app

import android.content.Context
import android.content.SharedPreferences
import com.garvibex.app.bluetooth.BleCertificateSync
import com.garvibex.app.bluetooth.BleKeyCertificate
import com.garvibex.app.geely.DeviceId
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * 会话与本机设置（SharedPreferences）：登录态、车辆列表与当前选择、按 VIN 的车辆配置、
 * 操作密码、图标款式、高德与语音密钥。
 */
class SessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("leap_session", Context.MODE_PRIVATE)
    private val secure = SecureValueStore(context, prefs)

    /** 车辆动力类型；按常量名落盘。 */
    enum class VehiclePowerType { UNKNOWN, PURE_ELECTRIC, RANGE_EXTENDER, FUEL }

    /** 单车配置：用户确认过的动力类型。 */
    data class VehicleConfig(val powerType: VehiclePowerType?)

    // ---- 会话 ----
    fun load(): Session {
        val o = prefs.getString(KEY_SESSION, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return Session(deviceId = DeviceId.id())
        return Session(
            deviceId = o.optString("deviceId").ifBlank { DeviceId.id() },
            phone = o.optString("phone"),
            smDeviceId = o.optString("smDeviceId"),
            oldAuth = o.optJSONObject("oldAuth")?.let { OldAuth.fromJson(it) },
            newAuth = o.optJSONObject("newAuth")?.let { NewAuth.fromJson(it) },
            selectedVin = o.optString("selectedVin"),
            selectedCarType = o.optString("selectedCarType"),
            selectedNickname = o.optString("selectedNickname"),
            selectedYear = o.optString("selectedYear"),
            route = o.optJSONObject("route")?.let { RouteData.fromJson(it) },
            hvacCapability = o.optJSONObject("hvacCapability")
                ?.let(HvacCapability::fromJson) ?: HvacCapability.fallback(),
            generation = o.optLong("generation"),
        )
    }

    fun save(session: Session) {
        val o = JSONObject().apply {
            put("deviceId", session.deviceId)
            put("phone", session.phone)
            put("smDeviceId", session.smDeviceId)
            session.oldAuth?.let { put("oldAuth", it.toJson()) }
            session.newAuth?.let { put("newAuth", it.toJson()) }
            put("selectedVin", session.selectedVin)
            put("selectedCarType", session.selectedCarType)
            put("selectedNickname", session.selectedNickname)
            put("selectedYear", session.selectedYear)
            session.route?.let { put("route", it.toJson()) }
            put("hvacCapability", session.hvacCapability.toJson())
            put("generation", session.generation)
        }
        prefs.edit().putString(KEY_SESSION, o.toString()).apply()
    }

    /** 登出/会话失效：清会话、车辆列表与操作密码；本机设置（图标、密钥、车辆配置）保留。 */
    fun clear() {
        prefs.edit().remove(KEY_SESSION).remove(KEY_VEHICLES).remove(KEY_OP_PASSWORD).apply()
    }

    // ---- 车辆 ----
    fun loadVehicles(): List<Vehicle> {
        val arr = prefs.getString(KEY_VEHICLES, null)?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Vehicle::fromJson) }
    }

    fun saveVehicles(vehicles: List<Vehicle>) {
        val arr = JSONArray().apply { vehicles.forEach { put(it.toJson()) } }
        prefs.edit().putString(KEY_VEHICLES, arr.toString()).apply()
    }

    fun loadVehicleConfig(vin: String): VehicleConfig {
        val name = VehicleConfigStorageKeys.field(vin, "powerType")?.let { prefs.getString(it, null) }
        return VehicleConfig(VehiclePowerType.entries.firstOrNull { it.name == name })
    }

    fun saveVehiclePowerType(vin: String, type: VehiclePowerType) {
        val key = VehicleConfigStorageKeys.field(vin, "powerType") ?: return
        prefs.edit().putString(key, type.name)
            .putBoolean(VehicleConfigStorageKeys.field(vin, "powerTypeConfirmed")!!, true).apply()
    }

    fun isVehiclePowerTypeConfirmed(vin: String): Boolean =
        VehicleConfigStorageKeys.field(vin, "powerTypeConfirmed")?.let { prefs.getBoolean(it, false) } ?: false

    fun clearVehiclePowerType(vin: String) {
        val key = VehicleConfigStorageKeys.field(vin, "powerType") ?: return
        prefs.edit().remove(key).remove(VehicleConfigStorageKeys.field(vin, "powerTypeConfirmed")).apply()
    }

    // ---- 操作密码 ----
    fun loadOpPassword(): String? = prefs.getString(KEY_OP_PASSWORD, null)

    fun saveOpPassword(pin: String) {
        prefs.edit().putString(KEY_OP_PASSWORD, pin).apply()
    }

    // ---- 图标 ----
    fun loadLauncherIconStyle(): String =
        prefs.getString("launcher_icon_style", null) ?: LauncherIcon.STYLE_STEERING

    fun saveLauncherIconStyle(style: String) {
        prefs.edit().putString("launcher_icon_style", style).apply()
    }

    fun loadIconSwitcherVisible(): Boolean = prefs.getBoolean("icon_switcher_visible", true)

    fun saveIconSwitcherVisible(on: Boolean) {
        prefs.edit().putBoolean("icon_switcher_visible", on).apply()
    }

    // ---- 用户自己的密钥 ----
    fun loadCustomAmapWebKey(): String? = prefs.getString("custom_amap_web_key", null)

    /** null 清除自定义 Key。 */
    fun saveCustomAmapWebKey(key: String?) {
        prefs.edit().putString("custom_amap_web_key", key).apply()
    }

    fun loadBaiduAsrApiKey(): String? = prefs.getString("baidu_asr_api_key", null)

    fun loadBaiduAsrSecretKey(): String? = prefs.getString("baidu_asr_secret_key", null)

    fun saveBaiduAsrKeys(apiKey: String, secretKey: String) {
        prefs.edit().putString("baidu_asr_api_key", apiKey)
            .putString("baidu_asr_secret_key", secretKey).apply()
    }

    // ---- 蓝牙钥匙材料（按账号与 VIN，加密存放） ----
    fun loadBluetoothKeyCertificate(accountId: String, vin: String): BleKeyCertificate? =
        secure.getString("ble_certificate_${accountId}_$vin")
            ?.let { runCatching { Gson().fromJson(it, BleKeyCertificate::class.java) }.getOrNull() }

    /** 同步期间存下的账号或车辆变了就不落地；落地时连同同步中刷新过的登录态一起保存。 */
    fun completeBluetoothCertificateSync(sync: BleCertificateSync, authSession: Session, certificate: BleKeyCertificate): Boolean {
        val stored = load()
        if (stored.oldAuth?.accountId != sync.accountId || stored.selectedVin != sync.vin) return false
        save(authSession)
        val editor = prefs.edit()
        secure.putString(editor, "ble_certificate_${sync.accountId}_${sync.vin}", Gson().toJson(certificate))
        return editor.commit()
    }

    companion object {
        /** 状态镜像（status_mirror）里的快照键。 */
        const val KEY_STATUS = "status"
        const val KEY_STATUS_TIME = "status_time"

        private const val KEY_SESSION = "session"
        private const val KEY_VEHICLES = "vehicles"
        private const val KEY_OP_PASSWORD = "op_password"
    }
}
