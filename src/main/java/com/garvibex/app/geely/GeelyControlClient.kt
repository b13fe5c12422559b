/*
 * Lists the account's vehicles and sends remote-control commands, all through GeelyHttp on the IO
 * dispatcher. fetchVehicleMeta caches the first vehicle as JSON in TokenStore.vehicleMeta, and
 * cachedMeta reads it back without network. send builds a command body from a ControlAction and
 * reports two levels of outcome: cloud acceptance and car execution.
 */
package com.garvibex.app.geely

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 账号下的车辆信息与远程控车。取到的车辆信息存进 [TokenStore.vehicleMeta]，供离线读取。
 */
class GeelyControlClient(private val store: TokenStore) {

    sealed class Result {
        data class Success(val data: VehicleMeta) : Result()
        data class Failure(val message: String) : Result()
    }

    /** 一条指令的回话：accepted = 云端已受理；success = 车端执行成功。 */
    data class SendResult(val success: Boolean, val accepted: Boolean, val message: String)

    /**
     * Null when VehicleMeta.fromJson gives null or the cached VIN is blank.
     */
    fun cachedMeta(): VehicleMeta? = VehicleMeta.fromJson(store.vehicleMeta)?.takeIf { it.vin.isNotBlank() }

    /** 取账号下第一辆车；没有车时 Failure 的 message 为空。 */
    suspend fun fetchVehicleMeta(token: String): Result = withContext(Dispatchers.IO) {
        runCatching {
            val r = GeelyHttp.call(ApiConfig.HOST + PATH_VEHICLES, token)
            // A non-zero code leaves any previously cached meta untouched.
            if (!GeelyHttp.ok(r)) return@runCatching Result.Failure(GeelyHttp.msg(r, "车辆信息获取失败"))
            // Only entry 0 of data.list is read. An entry with a blank VIN is treated as no
            // vehicle.
            val meta = r.optJSONObject("data")?.optJSONArray("list")?.optJSONObject(0)
                ?.let { VehicleMeta.fromJson(it.toString()) }?.takeIf { it.vin.isNotBlank() }
                ?: return@runCatching Result.Failure("")
            // Written only after a vehicle with a non-blank VIN is found.
            store.vehicleMeta = meta.toJson()
            Result.Success(meta)
        }.getOrElse { Result.Failure("网络异常：${it.message}") }
    }

    /** (车辆信息, 错误文字)；取不到车辆时前者为 null。 */
    suspend fun fetchVehicleMetaOrNull(token: String): Pair<VehicleMeta?, String> =
        when (val r = fetchVehicleMeta(token)) {
            is Result.Success -> r.data to ""
            is Result.Failure -> null to r.message
        }

    /** 下发一条控车动作，等车端回话。 */
    suspend fun send(token: String, meta: VehicleMeta, action: ControlAction, deviceOwnership: Boolean): SendResult =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject().apply {
                    put("vin", meta.vin)
                    put("serviceId", action.serviceId)
                    put("command", action.command)
                    put("serviceParameters", JSONArray().apply {
                        // Each parameter becomes an object holding key and value.
                        action.params.forEach { (k, v) -> put(JSONObject().put("key", k).put("value", v)) }
                    })
                    // operationScheduling is sent only when the action has a duration.
                    action.duration?.let { put("operationScheduling", JSONObject().put("duration", it)) }
                    put("deviceOwnership", deviceOwnership)
                }
                val r = GeelyHttp.call(ApiConfig.HOST + PATH_CONTROL, token, body)
                // A reply rejected by the cloud sets both flags to false.
                if (!GeelyHttp.ok(r)) return@runCatching SendResult(false, false, GeelyHttp.msg(r, "「${action.name}」下发失败"))
                val d = r.optJSONObject("data") ?: JSONObject()
                // Any status other than SUCCEED, including a missing data object, gives accepted
                // true but success false.
                val done = d.optString("status") == "SUCCEED"
                // Text from data wins over the default sentence, because msg checks message, then
                // msg, then the fallback.
                SendResult(done, true, GeelyHttp.msg(d, if (done) "「${action.name}」已执行" else "「${action.name}」车辆未执行"))
            }.getOrElse { SendResult(false, false, "网络异常：${it.message}") }
        }

    private companion object {
        const val PATH_VEHICLES = "/ms-vehicle/api/v1.0/vehicle/list"
        const val PATH_CONTROL = "/ms-remote-control/api/v1.0/vehicle/control"
    }
}
