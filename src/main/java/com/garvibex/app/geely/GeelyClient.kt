/*
 * Fetches and parses vehicle status, and also holds the HTTP helper shared by the other Geely
 * clients. fetchStatusAuto switches to the IO dispatcher and walks the host list. fetchStatus does
 * a blocking GET, checks code and data, merges capability flags into the TokenStore, then parse
 * maps the data object to VehicleStatus by key search. GeelyHttp keeps one lazily built
 * OkHttpClient for every call.
 */
package com.garvibex.app.geely

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 整车状态：取最新车况（[ApiConfig.PATH_STATUS]），按字段名递归搜索（[JsonSearch]）解析成 [VehicleStatus]，
 * 顺带按响应扫描车辆能力（[Caps]）记入 [TokenStore]。
 */
class GeelyClient(private val store: TokenStore) {

    sealed class Result {
        data class Success(val data: VehicleStatus) : Result()
        data class Failure(val message: String) : Result()
    }

    /** 依次试主站与备用站（HOST → HOST_HF），第一个成功即返回；都失败返回最后一个失败。 */
    suspend fun fetchStatusAuto(accessToken: String, meta: VehicleMeta): Result = withContext(Dispatchers.IO) {
        // This initial value is always replaced, because the host list holds at least one entry.
        var last: Result = Result.Failure("车况获取失败")
        // distinct drops HOST_HF when it equals HOST, so the same host is not tried twice.
        for (host in listOf(ApiConfig.HOST, ApiConfig.HOST_HF).distinct()) {
            last = fetchStatus(host, accessToken, meta)
            if (last is Result.Success) break
        }
        last
    }

    /**
     * Blocking. Its only caller, fetchStatusAuto, runs it inside the IO context.
     */
    private fun fetchStatus(host: String, token: String, meta: VehicleMeta): Result = runCatching {
        val root = JsonParser.parseString(
            GeelyHttp.text(host + ApiConfig.PATH_STATUS + "&vin=" + meta.vin, token)
        ).asJsonObject
        val data = root.get("data")
        // The code must read as the string "0". Gson's asString also yields "0" for a numeric 0.
        // data must be a JSON object.
        if (root.get("code")?.asString != "0" || data == null || !data.isJsonObject) {
            // Converts the Gson tree to org.json so that msg can choose message, then msg, then
            // the fallback text.
            Result.Failure(GeelyHttp.msg(JSONObject(root.toString()), "车况获取失败"))
        } else {
            // Caps are merged before parsing. If parse then throws, the caps stay recorded and the
            // result becomes a network-error Failure.
            store.mergeCaps(Caps.scan(data.asJsonObject))
            Result.Success(parse(data))
        }
    }.getOrElse { Result.Failure("网络异常：${it.message}") }

    companion object {
        /** 车况 JSON → [VehicleStatus]；字段位置不固定，一律按键名找。 */
        fun parse(d: JsonElement): VehicleStatus {
            // A missing or unreadable boolean counts as false, meaning closed or off.
            fun b(vararg n: String) = JsonSearch.bool(d, *n) ?: false
            // Numeric fields stay null when absent.
            fun n(vararg n: String) = JsonSearch.dbl(d, *n)
            // The index order is driver, passenger, driver rear, passenger rear, which is how the
            // FL, FR, RL and RR fields below read indices 0 to 3.
            val win = listOf("winStatusDriver", "winStatusPassenger", "winStatusDriverRear", "winStatusPassengerRear").map { b(it) }
            val door = listOf("doorOpenStatusDriver", "doorOpenStatusPassenger", "doorOpenStatusDriverRear", "doorOpenStatusPassengerRear").map { b(it) }
            // seatComfort is true when any of these four values is present, even a 0.
            val seats = listOf(n("drvHeatSts"), n("drvVentSts"), n("passHeatingSts"), n("passVentSts"))
            // locked defaults to true when its field is missing, unlike the other booleans.
            // trunkUnlocked is true only for an explicit false, so a missing field reads as
            // locked. windowOpen and anyWindowOpen get the same value. rangeKm truncates, so 123.9
            // becomes 123.
            return VehicleStatus(
                rangeKm = n("distanceToEmpty")?.toInt(),
                fuelPercent = n("fuelLevel"),
                fuelLiter = n("fuelAmount"),
                voltage = n("voltage"),
                odometer = n("odometer"),
                interiorTemp = n("interiorTemp"),
                exteriorTemp = JsonSearch.outdoorTemp(d, "exteriorTemp", "outsideTemp"),
                coolantTemp = n("engineCoolantTemperature"),
                avgFuel = n("aveFuelConsumption"),
                avgFuelRaw = JsonSearch.str(d, "aveFuelConsumption"),
                engineOn = b("engineStatus"),
                locked = JsonSearch.bool(d, "doorLockStatusDriver") ?: true,
                doorOpen = door.any { it },
                windowOpen = win.any { it },
                sunroofOpen = b("sunroofOpenStatus"),
                trunkOpen = b("trunkOpenStatus"),
                winFL = win[0], winFR = win[1], winRL = win[2], winRR = win[3],
                doorFL = door[0], doorFR = door[1], doorRL = door[2], doorRR = door[3],
                tyreFL = n("tyreStatusDriver"), tyreFR = n("tyreStatusPassenger"),
                tyreRL = n("tyreStatusDriverRear"), tyreRR = n("tyreStatusPassengerRear"),
                tyreTempFL = n("tyreTempDriver"), tyreTempFR = n("tyreTempPassenger"),
                tyreTempRL = n("tyreTempDriverRear"), tyreTempRR = n("tyreTempPassengerRear"),
                latitude = n("latitude"),
                longitude = n("longitude"),
                maintenance = n("distanceToService"),
                updatedAt = JsonSearch.str(d, "updateTime")?.toLongOrNull(),
                seatComfort = seats.any { it != null },
                seatHeatDriver = seats[0], seatVentDriver = seats[1],
                seatHeatPassenger = seats[2], seatVentPassenger = seats[3],
                steeringWheelHeat = n("steerWhlHeatingSts"),
                mirrorHeat = JsonSearch.bool(d, "mirrorHeatingSts"),
                airPurifyOn = JsonSearch.bool(d, "airCleanSts"),
                anyWindowOpen = win.any { it },
                trunkUnlocked = JsonSearch.bool(d, "trunkLockStatus") == false,
            )
        }
    }
}

/** 取字符串字段；缺失或 JSON null 为 ""。 */
internal fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

/** 吉利云端的 HTTP 调用：JSON 进、JSON 出。同步阻塞，须在后台线程调用。 */
internal object GeelyHttp {
    /**
     * Built on first use and shared by every Geely call in the app.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
    }

    /** 带 token 时放进 Authorization；带 body 时 POST，否则 GET。返回响应体原文。 */
    fun text(url: String, token: String = "", body: JSONObject? = null): String {
        val b = Request.Builder().url(url)
        // The token is sent exactly as given, with no scheme prefix added.
        if (token.isNotEmpty()) b.header("Authorization", token)
        // Without a body the request stays a GET.
        if (body != null) b.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        // Blocks until the reply arrives. HTTP status is not checked, so an error body is returned
        // like any other. A missing body becomes an empty string.
        return http.newCall(b.build()).execute().use { it.body?.string().orEmpty() }
    }

    /**
     * JSONObject throws for an empty or non-JSON body. Every caller shown wraps this call in
     * runCatching.
     */
    fun call(url: String, token: String = "", body: JSONObject? = null): JSONObject = JSONObject(text(url, token, body))

    /** code 为 0 即成功。 */
    fun ok(o: JSONObject): Boolean = o.optString("code") == "0"

    /** 错误文字：message → msg → fallback。 */
    fun msg(o: JSONObject, fallback: String): String =
        o.optString("message").ifEmpty { o.optString("msg") }.ifEmpty { fallback }
}
