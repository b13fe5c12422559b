/*
 * Wraps a single-vehicle cloud account behind the call surface the rest of the app already uses.
 * loginWithPassword gets a captcha result, exchanges the credentials for tokens, loads the vehicle
 * meta, and writes everything to TokenStore and the Session. Each later call builds a TokenStore
 * from AppRuntimeHolder.context, needs cached vehicle meta and a non-blank access token, and
 * blocks through runBlocking on GeelyClient, GeelyControlClient or TripClient. Status replies are
 * turned into the JSON keys the UI reads, merged with locally remembered command outcomes. Control
 * outcomes go into a process-wide map keyed by msgID, which queryControlResult reads.
 */
package com.garvibex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.garvibex.app.bluetooth.BleKeyCertificate
import com.garvibex.app.bluetooth.BleLockAction
import com.garvibex.app.bluetooth.BlePassiveConfiguration
import com.garvibex.app.bluetooth.BleVehicleMetadata
import com.garvibex.app.geely.ControlAction
import com.garvibex.app.geely.ControlActions
import com.garvibex.app.geely.ControlLog
import com.garvibex.app.geely.DeviceId
import com.garvibex.app.geely.FuelLogStore
import com.garvibex.app.geely.GeelyAuth
import com.garvibex.app.geely.GeelyClient
import com.garvibex.app.geely.GeelyControlClient
import com.garvibex.app.geely.Geo
import com.garvibex.app.geely.TokenStore
import com.garvibex.app.geely.TripClient
import com.garvibex.app.geely.VehicleMeta
import com.garvibex.app.geely.VehicleStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 吉利车型云端客户端。
 *
 * 该类保留上层调用接口，内部走 [GeelyAuth] + [GeelyClient] + [TokenStore] + [GeelyControlClient]：
 *
 *   • 登录：[loginWithPassword] → [GeelyAuth.login] → access token / userId
 *   • 车辆信息：从 [TokenStore] 缓存读取（登录时写入）
 *   • 状态查询：[GeelyClient.fetchStatusAuto]，失败抛 [ApiException]
 *   • 控车：[GeelyControlClient]
 *   • 吉利车型未开放的功能返回提示或空值
 */
class LeapmotorApi(
    private val session: Session,
    private val deviceFingerprintProvider: () -> String,
    private val loginRequestExecutor: (Request) -> VehicleListRawResponse
) {

    /**
     * Builds an instance from a Session alone; the request executor supplied here throws
     * ApiException whenever it is invoked.
     */
    constructor(session: Session) : this(
        session,
        { "" },
        { throw ApiException("该通道未实现") }
    )

    /** 拿到 SharedPrefs，失败抛用户可见异常 */
    private fun store(): TokenStore {
        // A null context means the app runtime was never set up, so callers get a readable message
        // instead of a crash; a new TokenStore is built on every call.
        val ctx = AppRuntimeHolder.context
            ?: throw ApiException("应用未初始化，请重启后再试")
        return TokenStore(ctx)
    }

    /** 旧会话已不存在但本地仍是登录态时，清掉本地登录信息 */
    private fun ensureSessionAlive(store: TokenStore) {
        // Runs only when the Session lost its oldAuth while TokenStore still reports a login, for
        // example when an earlier login saved tokens but failed the vehicle lookup;
        // getVehicleState and sendControl call it before reading meta or token.
        if (session.oldAuth == null && store.isLoggedIn()) {
            store.clear()
        }
    }

    private fun metaOrThrow(store: TokenStore): VehicleMeta {
        // A null parse result and a blank vin both count as "vehicle not loaded yet" and are
        // reported with code vehicle_meta.
        val meta = VehicleMeta.fromJson(store.vehicleMeta)
        if (meta == null || meta.vin.isBlank()) {
            throw ApiException("还没取到车辆信息，请下拉刷新重试", code = "vehicle_meta")
        }
        return meta
    }

    /** 当前 access token；失效即抛 */
    internal fun jwts(store: TokenStore): String =
        store.accessToken.ifBlank {
            // The throw sits inside ifBlank's lambda, so it runs only for an empty or whitespace
            // token, and the expression still types as String.
            throw ApiException("登录已失效，请重新登录", code = "auth")
        }

    // ============================================================
    //  登录 / 会话
    // ============================================================

    /**
     * 吉利登录入口。
     *
     * 流程：
     *   1. 先过 CaptchaGate 安全验证，再由 [GeelyAuth.validateCaptcha] 取出校验结果
     *   2. 调 [GeelyAuth.login] 提交账号 + 密码
     *   3. 把返回的 access token / refresh token / userId 写入 [TokenStore]
     *   4. 拉取账号下的车辆信息写入 [TokenStore]；取不到车辆则登录失败
     *   5. 把结果同步写到 [session]：selectedVin / phone / oldAuth
     *
     * 任何一步失败都抛 [ApiException]，消息可直接给 UI 显示。
     *
     * @param account 吉利账号
     * @param password 账号密码
     * @param captchaResult 兼容参数，未使用；登录时会重新发起一次 CaptchaGate
     */
    fun loginWithPassword(account: String, password: String, captchaResult: GeetestCaptchaResult? = null) {
        // Both values are trimmed before checks and use, so the trimmed account is what gets
        // stored as username and session.phone.
        val u = account.trim()
        val k = password.trim()
        if (u.isEmpty()) throw ApiException("请填写吉利账号", code = "login")
        if (k.isEmpty()) throw ApiException("请填写账号密码", code = "login")
        // Reads the context directly instead of through store() so this failure carries code
        // "login".
        val ctx = AppRuntimeHolder.context ?: throw ApiException("应用未初始化", code = "login")
        val s = TokenStore(ctx)

        // ---- 1. 安全验证 ----
        val g = runBlocking { CaptchaGate.request(ctx) }
            ?: throw ApiException("安全验证未完成，请重试", code = "captcha")
        // CaptchaGate hands back JSON text; validateCaptcha turns it into the value passed as
        // login's third argument, and an empty value means the check was rejected.
        val lot = GeelyAuth.validateCaptcha(JSONObject(g))
        if (lot.isEmpty()) throw ApiException("安全验证未通过，请重试", code = "captcha")

        // ---- 2. 登录 ----
        val loginJson = GeelyAuth.login(u, k, lot)
        // The token is taken from "token" first and then "accessToken"; for
        // {"data":{"accessToken":"x"}} the result is "x", and both missing gives null.
        val data = loginJson.optJSONObject("data")
        val accessToken = data?.optString("token", "").orEmpty()
            .ifEmpty { data?.optString("accessToken", "").orEmpty() }
            .ifEmpty { null }
        if (accessToken == null) {
            // The error text prefers "message", then "msg", then a fixed fallback.
            val msg = loginJson.optString("message", "")
                .ifEmpty { loginJson.optString("msg", "") }
                .ifEmpty { "登录失败，请检查账号密码" }
            throw ApiException(msg, code = "login")
        }
        // Tokens are saved before the vehicle lookup, so a later vehicle_meta failure leaves them
        // in TokenStore while session.oldAuth is still null.
        s.accessToken = accessToken
        s.refreshToken = data?.optString("refreshToken", "").orEmpty()
        s.userId = data?.optString("userId", "").orEmpty()
        s.username = u
        // Blanking the cached meta makes metaOrThrow fail until a fresh lookup succeeds, so a
        // previous account's vehicle is never reused.
        s.vehicleMeta = ""
        s.deviceId = DeviceId.id()

        // ---- 3. 拉取账号下的车辆信息：取不到车辆不算登录成功 ----
        val client = GeelyControlClient(s)
        // fetchVehicleMetaOrNull yields the meta, or null together with an error text that becomes
        // the exception message.
        val (meta, metaErr) = runBlocking {
            client.fetchVehicleMetaOrNull(accessToken)
        }
        if (meta == null) {
            val msg = metaErr.ifBlank { "没取到账号下的车辆" }
            throw ApiException(msg, code = "vehicle_meta")
        }
        s.vin = meta.vin
        s.carName = meta.displayName
        // An existing selection is kept across re-logins; only a blank selectedVin takes the
        // fetched vin.
        if (session.selectedVin.isBlank()) {
            session.selectedVin = meta.vin
        }

        // ---- 4. 吉利无控车密码：首次登录写入 "0000" 占位 ----
        runCatching {
            // runCatching keeps a storage failure here from failing an otherwise complete login.
            val ss = SessionStore(ctx)
            if (ss.loadOpPassword() == null) ss.saveOpPassword("0000")
        }

        // 把结果写到 session
        val nowMs = System.currentTimeMillis()
        // The Session is written last, so oldAuth is set only after tokens and vehicle were both
        // obtained.
        this.session.phone = u
        // A blank userId falls back to the trimmed account. tokenExpired is in seconds: 30 × 86 400 = 2
        // 592 000.
        this.session.oldAuth = OldAuth(
            accountId = if (s.userId.isNotBlank()) s.userId else u,
            token = accessToken,
            refreshToken = s.refreshToken,
            tokenExpired = "2592000",  // 30 天
            tokenObtainedAt = nowMs
        )
    }

    /** 吉利登录不需要短信，这里只校验账号长度 */
    fun checkAccount(account: String) {
        // Checks length after trimming and contacts no server: "12345" fails and "123456" passes.
        if (account.trim().length < 6) throw ApiException("请填写吉利账号", code = "login")
    }

    /** 旧 API 兼容：空实现 */
    fun refreshOldToken() {
        // no-op
    }

    /** 旧 API 兼容：空实现 */
    fun ensureFreshOldToken() {
        // no-op
    }

    /** 旧 API 兼容 */
    fun verifyOperatePassword(opPassword: String): Boolean {
        // 吉利无控车密码；总返回 true
        return true
    }

    // ============================================================
    //  车辆列表 / 状态 / 控车
    // ============================================================

    /**
     * 返回当前用户拥有的车辆列表。
     * 直接基于缓存的单车辆信息返回。
     */
    fun listVehicles(): List<Vehicle> {
        // Always returns exactly one vehicle, built from the cached meta.
        val ts = store()
        // Unlike getVehicleState, this requires TokenStore's logged-in flag and does not run
        // ensureSessionAlive.
        if (!ts.isLoggedIn()) throw ApiException("登录已失效，请重新登录", code = "auth")
        val m = metaOrThrow(ts)
        val name = m.displayName
        val vin = m.vin
        // carName is written from the meta's displayName at login, so the meta's name is only used
        // when carName is blank.
        val nickname = ts.carName.ifBlank { name }

        return listOf(
            Vehicle(
                vin = vin,
                carType = name,
                nickname = nickname,
                powerType = SessionStore.VehiclePowerType.PURE_ELECTRIC,
            )
        )
    }

    /**
     * 拉取车辆状态。成功时返回 JSON 数据体，失败抛 [ApiException]。
     */
    fun getVehicleState(): JSONObject {
        val ts = store()
        // Order matters: the session check can clear the store before metaOrThrow and jwts read
        // it.
        ensureSessionAlive(ts)
        val m = metaOrThrow(ts)
        // jwts runs inside runBlocking, so a missing token throws its "auth" ApiException from
        // within that block, before any request.
        val res = runBlocking { GeelyClient(ts).fetchStatusAuto(jwts(ts), m) }
        return when (res) {
            is GeelyClient.Result.Success -> translate(res.data, ts)
            is GeelyClient.Result.Failure -> {
                // A failed fetch keeps the client's message and is tagged vehicle_state.
                throw ApiException(
                    message = res.message,
                    code = "vehicle_state"
                )
            }
        }
    }

    /** 与 [getVehicleState] 返回同一份数据 */
    fun getVehicleStateRaw(): JSONObject = getVehicleState()

    /** 与 [getVehicleState] 返回同一份数据 */
    fun getVehicleSignalMap(): JSONObject = getVehicleState()

    /**
     * VehicleStatus → 现有 UI 模板预期的 JSON 键。
     */
    private fun translate(status: VehicleStatus, s: TokenStore): JSONObject {
        // Null fields of VehicleStatus are skipped rather than written as null, so the UI sees
        // absent keys for unreported values.
        val out = JSONObject()

        // 续航：两个字段同时写，UI 层不同入口可能用不同字段
        status.rangeKm?.let {
            out.put("liveRemainingRange", it)
            out.put("fuelRangeStandard", it)
        }

        status.fuelPercent?.let { out.put("fuelSoc", it) }
        // 剩余油量（升）
        status.fuelLiter?.let { out.put("fuelLiter", it) }
        status.odometer?.let { out.put("totalMileage", it) }
        status.voltage?.let { out.put("batteryVoltage", it) }
        status.interiorTemp?.let { out.put("interiorTemp", it) }
        status.exteriorTemp?.let { out.put("exteriorTemp", it) }
        status.coolantTemp?.let { out.put("coolantTemp", it) }
        status.avgFuel?.let { out.put("avgFuel", it) }
        status.maintenance?.let { out.put("maintenanceMileage", it) }

        // 锁车状态：1 = 已锁
        out.put("driverDoorLockStatus", if (status.locked) 1 else 0)
        // engineStatus 用 String，"2" = 启动
        out.put("engineStatus", if (status.engineOn) "2" else "0")

        // 4 扇窗（1 = 开）：任一扇上报打开时按逐扇上报显示；
        // 都没上报打开时，按本地记录的车窗开关状态（windowOpen）四扇一起显示
        val anyWin = status.winFL || status.winFR || status.winRL || status.winRR
        // If any window reports open, each key follows its own flag: winFL true alone gives driver
        // 1 and the other three 0. If none reports open, all four copy the local windowOpen
        // record, giving 1,1,1,1 when true and all 0 when false.
        val localWin = if (anyWin) true else s.windowOpen
        out.put("driverWindowStatus",    if (status.winFL) 1 else if (localWin && !anyWin) 1 else 0)
        out.put("rightFrontWindowStatus", if (status.winFR) 1 else if (localWin && !anyWin) 1 else 0)
        out.put("leftRearWindowStatus",   if (status.winRL) 1 else if (localWin && !anyWin) 1 else 0)
        out.put("rightRearWindowStatus",  if (status.winRR) 1 else if (localWin && !anyWin) 1 else 0)

        // 4 扇门：1 = 开，0 = 关
        out.put("lbcmDriverDoorStatus",     if (status.doorFL) 1 else 0)
        out.put("rbcmDriverDoorStatus",     if (status.doorFR) 1 else 0)
        out.put("lbcmLeftRearDoorStatus",   if (status.doorRL) 1 else 0)
        out.put("rbcmRightRearDoorStatus",  if (status.doorRR) 1 else 0)
        // 后备箱：云端上报或本地命令记录任一为开即显示开
        val trunkOpen = status.trunkOpen || s.trunkOpenLocal
        out.put("bbcmBackDoorStatus", if (trunkOpen) 1 else 0)

        // 天窗：云端上报与本地命令记录合并判定
        val sunroofOpen = status.sunroofOpen || s.sunroofOpen
        // sunroofOpening carries the sunroof, roofOpening (read as the sunshade) the local sunshade
        // record; each takes its own fixed value when open and 0 when closed.
        out.put("sunroofOpening", if (sunroofOpen) 10 else 0)
        out.put("roofOpening", if (s.sunshadeOpen) 100 else 0)

        // 四轮胎压 / 胎温
        status.tyreFL?.let { out.put("leftFrontTirePressure", it) }
        status.tyreFR?.let { out.put("rightFrontTirePressure", it) }
        status.tyreRL?.let { out.put("leftRearTirePressure", it) }
        status.tyreRR?.let { out.put("rightRearTirePressure", it) }
        status.tyreTempFL?.let { out.put("leftFrontTemperature", it) }
        status.tyreTempFR?.let { out.put("rightFrontTemperature", it) }
        status.tyreTempRL?.let { out.put("leftRearTemperature", it) }
        status.tyreTempRR?.let { out.put("rightRearTemperature", it) }

        // 位置：WGS-84 转为 GCJ-02 后写入
        status.latitude?.let { lat ->
            status.longitude?.let { lon ->
                val (lat01, lon01) = Geo.wgsToGcj(lat, lon)
                // Reached only when both coordinates are non-null; the converted pair is written
                // under the named keys and again under the two numeric keys.
                out.put("latitude", lat01)
                out.put("longitude", lon01)
                out.put("3725", lat01)
                out.put("3724", lon01)
            }
        }

        status.seatHeatDriver?.let { out.put("driverSeatHeating", it.toInt()) }
        status.seatVentDriver?.let { out.put("driverSeatVentilation", it.toInt()) }
        status.seatHeatPassenger?.let { out.put("passengerSeatHeating", it.toInt()) }
        status.seatVentPassenger?.let { out.put("passengerSeatVentilation", it.toInt()) }
        status.steeringWheelHeat?.let { out.put("steeringWheelHeating", it.toInt()) }
        // The boolean is mapped to 1 or 0 to match the other switch keys.
        status.mirrorHeat?.let { out.put("rearviewMirrorHeating", if (it) 1 else 0) }

        // 空调状态以本地命令记录（acOn / acTemp）为准
        val acOnByLocal = s.acOn
        // Only the local record decides the AC keys; the cloud status is not consulted.
        out.put("acSwitch",    if (acOnByLocal) 1 else 0)
        // acSetting is stored as a JSON string, not a nested object; apart from operate and
        // temperature its fields are fixed values.
        out.put("acSetting", JSONObject().apply {
            put("operate", if (acOnByLocal) "manual" else "off")
            put("temperature", s.acTemp.toString())
            put("windlevel", "3")
            put("mode", "nohotcold")
            put("circle", "in")
            put("wshld", "0")
            put("position", "all")
        }.toString())

        // Falls back to the current time when the status has no timestamp.
        out.put("updatedAt", status.updatedAt ?: System.currentTimeMillis())

        return out
    }

    /**
     * 发出一条控车指令，同步返回结果 + 一个一次性的 msgID。
     * 结果另存一份，供 [queryControlResult] 查询。
     * 吉利车型不支持的指令在 [mapCommand] 里抛 [ApiException]。
     */
    fun sendControl(command: ControlCommand, @Suppress("UNUSED_PARAMETER") opPassword: String): ControlResult {
        // mapCommand runs before the msgID is taken, so an unsupported command throws without
        // using a sequence number, a receipt or a log entry.
        val s = store()
        ensureSessionAlive(s)
        val m = metaOrThrow(s)
        val actions = mapCommand(command)

        // 逐条尝试候选动作，第一条执行成功即停止；否则保留最后一条的回话
        val client = GeelyControlClient(s)
        // The counter lives in the companion and is bumped under the receipts lock, so ids are
        // unique across instances in the process; the third call yields "geely-3".
        val msgID = "geely-${synchronized(receipts) { ++receiptSeq }}"
        var message = "指令已下发，车辆还没回话"
        var executed = false  // 只有 success=true 才算真执行成功
        var accepted = false
        for (action in actions) {
            // The token is read again for each candidate, and each send blocks the calling thread.
            val r = runBlocking { client.send(jwts(s), m, action, deviceOwnership = true) }
            // Only success=true stops the loop. Example with three candidates: the first is
            // rejected, the second is accepted without success, the third fails; the result is
            // executed false, accepted true, and the third message, so the call returns result "1"
            // rather than throwing.
            if (r.success) { message = r.message; executed = true; accepted = true; break }
            if (r.accepted) accepted = true
            message = r.message
        }
        // 空调指令：无论结果如何都按指令语义更新本地空调开关状态与设定温度
        if (command.cmdid == "170") {
            runCatching {
                val st = store()
                val obj = runCatching { JSONObject(command.stateJson) }.getOrNull()
                // Runs even when nothing executed. Unparsable stateJson makes obj null, and null
                // != "off", so acOn becomes true; a non-integer temperature leaves acTemp
                // unchanged.
                st.acOn = obj?.optString("operate") != "off"
                obj?.optString("temperature")?.toIntOrNull()?.let { st.acTemp = it }
            }
        }
        // 执行成功：把本地状态切到本次命令的语义
        runCatching {
            // Local switches change only after a real success. For 130, only "true" means open;
            // for 230, 240 and 300, any value but "0" means open, so window value "2" records
            // windowOpen true.
            if (executed) {
                val st = store()
                val obj = runCatching { JSONObject(command.stateJson) }.getOrNull()
                when (command.cmdid) {
                    "130" -> st.trunkOpenLocal  = obj?.optString("value") == "true"
                    "230" -> st.windowOpen      = obj?.optString("value") != "0"
                    "240" -> st.sunshadeOpen    = obj?.optString("value") != "0"
                    "300" -> st.sunroofOpen     = obj?.optString("value") != "0"
                }
            }
        }
        // The receipt is stored even when the call then throws, though the caller never receives
        // that msgID.
        receipts[msgID] = Pair(executed, message)
        // 写入控车日志
        runCatching {
            // Every attempt is logged, failed ones included; a null context skips the log
            // silently.
            AppRuntimeHolder.context?.let { ctx ->
                ControlLog.append(ctx, command.label, executed, message)
            }
        }

        // 既没执行成功也没有任何一条被接受：抛出
        if (!executed && !accepted) {
            // An attempt where at least one candidate was accepted returns normally, and the
            // caller must check result for "1".
            throw ApiException(message, code = "control")
        }

        val root = JSONObject().apply {
            // 执行成功 result="0"，否则 result="1"
            put("result", if (executed) "0" else "1")
            put("msg", message)
        }
        return ControlResult(msgID = msgID, raw = root)
    }

    /** 按 msgID 查询控车结果；执行成功 result="0"，否则 "1" */
    fun queryControlResult(msgID: String): JSONObject {
        // An unknown msgID reads as not executed with the default message; entries are never
        // removed here.
        val pair = receipts[msgID]
        return JSONObject().apply {
            put("result", if (pair?.first == true) "0" else "1")
            put("msg", pair?.second ?: "车辆还没回话")
        }
    }

    /**
     * 把 cmdid 翻译为对应的吉利控制动作列表。
     * 多候选时由 [sendControl] 按顺序逐个尝试，首个执行成功即停止；
     * 不支持的指令抛 [ApiException]。
     */
    private fun mapCommand(c: ControlCommand): List<ControlAction> {
        // Explicitly unsupported cmdids throw with a specific message from unsupportedText; any
        // cmdid not listed throws the generic text.
        return when (c.cmdid) {
            "110" -> {
                val obj = runCatching { JSONObject(c.stateJson) }.getOrNull()
                // Only value "unlock" unlocks; any other value, or missing or unparsable
                // stateJson, locks.
                if (obj?.optString("value") == "unlock") listOf(ControlActions.UNLOCK)
                else listOf(ControlActions.LOCK)
            }
            "120" -> listOf(ControlActions.FIND_CAR)
            "130" -> {
                val obj = runCatching { JSONObject(c.stateJson) }.getOrNull()
                // Only the string "true" opens the trunk; anything else closes it.
                if (obj?.optString("value") == "true") listOf(ControlActions.TRUNK_OPEN)
                else listOf(ControlActions.TRUNK_CLOSE)
            }
            "131" -> throw ApiException(unsupportedText(c), code = "control")
            "160" -> throw ApiException(unsupportedText(c), code = "control")
            "170" -> {
                val obj = runCatching { JSONObject(c.stateJson) }.getOrNull()
                if (obj?.optString("operate") == "off") listOf(ControlActions.AC_OFF)
                else {
                    // The temperature is clamped to 16..32: "30" stays 30, "10" becomes 16, and a
                    // missing or non-numeric value gives 24.
                    val t = obj?.optString("temperature")?.toIntOrNull()?.coerceIn(16, 32) ?: 24
                    listOf(ControlActions.acOn(t))
                }
            }
            "192" -> throw ApiException(unsupportedText(c), code = "control")
            "193" -> throw ApiException(unsupportedText(c), code = "control")
            "300" -> {
                val obj = runCatching { JSONObject(c.stateJson) }.getOrNull()
                // Every value except "0", including a missing one, selects the open list; these
                // are multi-entry lists that sendControl tries in order.
                if (obj?.optString("value") != "0") ControlActions.SUNROOF_OPEN_CANDIDATES
                else ControlActions.SUNROOF_CLOSE_CANDIDATES
            }
            "320" -> throw ApiException(unsupportedText(c), code = "control")
            "390" -> throw ApiException(unsupportedText(c), code = "control")
            "391" -> throw ApiException(unsupportedText(c), code = "control")
            "392" -> throw ApiException(unsupportedText(c), code = "control")
            "400" -> throw ApiException(unsupportedText(c), code = "control")
            "9001" -> listOf(ControlActions.ENGINE_START)
            "9002" -> listOf(ControlActions.ENGINE_STOP)
            "9003" -> listOf(ControlActions.LIGHT_FLASH)
            "230" -> {
                val obj = runCatching { JSONObject(c.stateJson) }.getOrNull()
                // "0" closes, "2" sets ajar, and any other or missing value opens fully.
                listOf(when (obj?.optString("value")) {
                    "0" -> ControlActions.WINDOW_CLOSE
                    "2" -> ControlActions.WINDOW_AJAR
                    else -> ControlActions.WINDOW_OPEN  // 其余值：全开
                })
            }
            "240" -> {
                val obj = runCatching { JSONObject(c.stateJson) }.getOrNull()
                // Only the first variant is sent, so the sunshade gets a single attempt.
                listOf(
                    if (obj?.optString("value") == "0") ControlActions.SUNSHADE_CLOSE_VARIANTS.first()
                    else ControlActions.SUNSHADE_OPEN_VARIANTS.first()
                )
            }
            "301" -> {
                val obj = runCatching { JSONObject(c.stateJson) }.getOrNull()
                // Driver side only for position "left_front"; every other value, or none, targets
                // the passenger seat.
                val driver = obj?.optString("position") == "left_front"
                // A missing or non-numeric level becomes 0, which turns heating off; otherwise
                // seatHeatViaAc is tried only if seatOn does not succeed.
                val level = obj?.optString("level")?.toIntOrNull() ?: 0
                // level=0 → 关闭座椅加热；否则开到对应档位
                if (level == 0) listOf(ControlActions.seatOff(driver))
                else listOf(ControlActions.seatOn(driver, level), ControlActions.seatHeatViaAc(driver, level))
            }
            "370" -> {
                val obj = runCatching { JSONObject(c.stateJson) }.getOrNull()
                val driver = obj?.optString("position") == "left_front"
                val level = obj?.optString("level")?.toIntOrNull() ?: 0
                // Level 0 or a missing level switches ventilation off; otherwise seatVentLegacy is
                // tried only if seatVent does not succeed.
                if (level == 0) listOf(ControlActions.seatOff(driver, true))
                else listOf(
                    ControlActions.seatVent(driver, level),
                    ControlActions.seatVentLegacy(driver, level)  // 双候选降级
                )
            }
            "440" -> throw ApiException(unsupportedText(c), code = "control")
            "500" -> throw ApiException(unsupportedText(c), code = "control")
            else -> throw ApiException("该指令在吉利车型上没有对应实现", code = "control")
        }
    }

    /**
     * 吉利车型未开放的指令给出的说明文字。
     */
    private fun unsupportedText(c: ControlCommand): String = when (c.cmdid) {
        "131" -> "吉利车型不开放前备箱远程控制"
        "160" -> "吉利车型不开放电池预热远程控制"
        "192" -> "吉利车型不开放充电枪解锁"
        "193" -> "吉利车型不开放远程起停充电"
        "320" -> "吉利车型不开放方向盘加热远程控制"
        "390" -> "吉利车型不开放 OTA 远程升级"
        "391" -> "吉利车型不开放 OTA 远程升级"
        "392" -> "吉利车型不开放 OTA 远程升级"
        "400" -> "吉利车型不开放哨兵模式远程控制"
        "440" -> "吉利车型不开放后视镜加热远程控制"
        "500" -> "吉利车型不开放车载冰箱远程控制"
        else -> "「${c.label}」在吉利车型上没有对应实现"
    }

    // ---- 吉利车型未开放的功能：返回 code=-1 与提示 ----

    fun setHealthyCharging(enabled: Boolean, targetSoc: Int): JSONObject =
        JSONObject().apply { put("code", -1); put("msg", "吉利车型不开放健康充电设置") }

    /**
     * Returns an empty object, not the code -1 reply the setters give.
     */
    fun queryHealthyChargingPushState(): JSONObject = JSONObject()

    /**
     * All parameters are ignored; the reply is always code -1 with a fixed message, and the same
     * holds for the two schedulers below.
     */
    fun setScheduledCharging(
        enabled: Boolean,
        startTime: String,
        endTime: String,
        targetSoc: Int = 80,
        opPassword: String = "",
        continueUntilLimit: Boolean = true,
        circulation: Int = 1,
        cycles: String = "1,2,3,4,5,6,7"
    ): JSONObject = JSONObject().apply { put("code", -1); put("msg", "吉利车型不开放预约充电设置") }

    fun setScheduledBatteryPreheat(
        enabled: Boolean,
        startTime: String,
        opPassword: String = "",
        days: String = "1,1,1,1,1,1,1"
    ): JSONObject = JSONObject().apply { put("code", -1); put("msg", "吉利车型不开放电池预热预约") }

    fun setScheduledAirConditioning(plan: ScheduledAcPlan, opPassword: String = ""): JSONObject =
        JSONObject().apply { put("code", -1); put("msg", "吉利车型不开放定时空调") }

    // ---- 里程 / 能耗 ----

    /**
     * 里程与油耗：复用车辆状态里的总里程和平均油耗，
     * 累计油耗取本地加油记录的累加。
     */
    fun getMileageEnergy(): JSONObject {
        // Unlike getVehicleState, this neither runs ensureSessionAlive nor applies the local
        // overrides from translate.
        val ts = store()
        val m = metaOrThrow(ts)
        val s = runBlocking { GeelyClient(ts).fetchStatusAuto(jwts(ts), m) }
        val data = when (s) {
            is GeelyClient.Result.Success -> s.data
            is GeelyClient.Result.Failure -> throw ApiException(s.message, code = "vehicle_state")
        }
        val out = JSONObject()
        data.odometer?.let {
            out.put("totalMileage", it)
        }
        data.avgFuel?.let { out.put("fuelConsumptionPer100km", it) }
        // cumulativeFuel（累计加油量，升）：取本地加油记录的累加作为近似
        val ctx = AppRuntimeHolder.context
        if (ctx != null) {
            // Each refuel adds after minus before litres, floored at zero: 10 → 45 adds 35, and a
            // negative difference adds 0.
            val totalLiters = FuelLogStore(ctx).refuels()
                .sumOf { (it.after.liters - it.before.liters).coerceAtLeast(0.0) }
            // Written only when the sum is positive, so accounts with no refuel entries get no
            // cumulativeFuel key.
            if (totalLiters > 0) out.put("cumulativeFuel", totalLiters)
        }
        // The same success envelope (code 0, result 0) as getRecentMileageEnergy, with the figures
        // under data.
        return JSONObject().apply { put("code", 0); put("result", 0); put("data", out) }
    }

    /**
     * 近 7 天行驶摘要：从行程接口拉取最近 7 天的行程，按日聚合里程。
     */
    fun getRecentMileageEnergy(nowMs: Long = System.currentTimeMillis()): JSONObject {
        val ts = store()
        val m = metaOrThrow(ts)
        // Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604 800 000.
        val from = nowMs - 7L * 24 * 3600 * 1000
        val res = runBlocking {
            val client = TripClient(ts)
            // Fetches a single page of at most 60 trips; a fetch failure becomes an empty list.
            when (val r = client.fetchTrips(jwts(ts), m, fromMs = from, toMs = nowMs, pageIndex = 1, pageSize = 60)) {
                is TripClient.Result.Success -> r.data.trips
                is TripClient.Result.Failure -> emptyList()
            }
        }
        // Both a failed fetch and a week with no trips return a bare empty object with no code
        // key.
        if (res.isEmpty()) return JSONObject()

        // 按 day 聚合（本地时区）
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        // Grouping uses the device's default zone, so a trip near midnight is counted on the local
        // calendar day.
        sdf.timeZone = TimeZone.getDefault()
        val grouped = linkedMapOf<String, Double>()
        for (trip in res) {
            // Trips without a positive start time are skipped and count toward neither a day nor
            // the total.
            if (trip.startTime <= 0) continue
            val day = sdf.format(Date(trip.startTime))
            // Two trips of 12.5 km and 7.5 km on the same day give that day 20.0.
            grouped[day] = (grouped[day] ?: 0.0) + trip.distanceKm
        }
        val detail = JSONArray()
        // 按日期升序
        for ((day, km) in grouped.entries.sortedBy { it.key }) {
            detail.put(JSONObject().apply {
                put("day", day)
                put("accumulatedMileage", km)
            })
        }
        // The total is the sum of the daily values, so it equals the sum of detail.
        val total = grouped.values.sum()
        return JSONObject().apply {
            put("code", 0)
            put("result", 0)
            put("data", JSONObject().apply {
                put("detail", detail)
                put("totalMileage", total)
            })
        }
    }

    /**
     * Both weekly summaries return empty objects.
     */
    fun getLastWeekEc(): JSONObject = JSONObject()
    fun getLastNWeeks100kmEcAndRank(): JSONObject = JSONObject()

    // ---- 驻车照片 ----

    /**
     * 吉利车型未开放驻车实景照片接口，直接返回 Unsupported。
     */
    fun queryParkingPhoto(): ChassisPhotoQuery =
        ChassisPhotoQuery.Unsupported("吉利车端未开放驻车实景照片接口")
    /**
     * Always null.
     */
    fun getChassisParkingPhoto(): ChassisParkingPhoto? = null
    /**
     * Blocks the calling thread on the shared client; a non-2xx reply, a missing body, any
     * exception, or bytes that BitmapFactory cannot decode all yield null.
     */
    fun downloadParkingPhotoBitmap(secureUrl: String): Bitmap? =
        try {
            val req = Request.Builder().url(secureUrl).get().build()
            // use closes the response on every path, including the early null returns.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val bytes = resp.body?.bytes() ?: return@use null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (e: Exception) {
            null
        }

    // ---- 蓝牙钥匙 / 其他未开放接口：空实现 ----

    fun fetchBluetoothKeyCertificate(): BleKeyCertificate =
        throw ApiException("吉利车型不开放蓝牙钥匙证书下发")
    /**
     * The three upload calls accept their arguments and do nothing.
     */
    fun uploadBluetoothRecord(action: BleLockAction, optTimeEpochMs: Long = System.currentTimeMillis()) {
        // no-op
    }
    fun uploadBluetoothConfiguration(configuration: BlePassiveConfiguration) {
        // no-op
    }
    fun uploadBluetoothCalibration(params: String?, model: String) {
        // no-op
    }
    /**
     * The lookups below always return null, and fotaResetStatus always returns false.
     */
    fun getBluetoothVehicleMetadata(): BleVehicleMetadata? = null
    fun getVehicleCommonConfig(): JSONObject? = null
    fun getScheduledBatteryPreheat(): ScheduledPreheatState? = null
    fun getScheduledAirConditioning(): ScheduledAcState? = null
    fun getVehicleChargePlan(): VehicleChargePlan? = null
    fun getVehicleOtaInfo(@Suppress("UNUSED_PARAMETER") vin: String): VehicleOtaInfo? = null
    fun fotaResetStatus(@Suppress("UNUSED_PARAMETER") vin: String): Boolean = false
    fun getVehiclePictureMeta(
        vin: String = session.selectedVin,
        diagnostics: List<String>? = null,
    ): VehiclePictureMeta? = null

    /**
     * State here is shared by every instance in the process.
     */
    companion object {
        const val APP_USER_HOST = "https://appuser.leapmotor.cn"

        /** msgID → (是否执行成功, 车辆回话)，供 [queryControlResult] 查询 */
        private val receipts = ConcurrentHashMap<String, Pair<Boolean, String>>()
        /**
         * Changed only inside synchronized(receipts) in sendControl.
         */
        private var receiptSeq = 0L

        /**
         * Built lazily on the first photo download and reused afterwards.
         */
        private val http: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .build()
        }
    }
}
