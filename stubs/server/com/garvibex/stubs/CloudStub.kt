// Stand-in vehicle cloud (the hosts of geely/ApiConfig and the captcha page): a plain server that keeps one account and one car.
package com.garvibex.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Login (after a captcha it issued and verified), the vehicle list, the car's status, remote control
 * commands that change the car, and trips over a time range. Every answer is computed from the request
 * and the state kept here; [start] registers the paths on [StubHost] and points `garvibex.host` at it.
 */
object CloudStub {
    const val ACCOUNT = "13800000000"
    const val PASSWORD = "xr-2024"
    const val VIN = "L6T78Y4E0RN000001"
    private const val DAY = 86_400_000L

    class Trip(val id: String, val start: Long, val end: Long, val km: Double)

    /** The car. Windows and doors: front-left, front-right, rear-left, rear-right; seats: driver, passenger. */
    class Car {
        var locked = false
        /**
         * Running the engine changes only the status figures that read this flag (engine status,
         * coolant temperature, battery voltage); fuel, odometer and trips stay as they are, unlike
         * a running car.
         */
        var engineOn = false
        var trunkOpen = false
        val windows = BooleanArray(4)
        val doors = BooleanArray(4)
        var sunroofOpen = false
        var sunshadeOpen = false
        var climateOn = false
        var climateTemp = 24
        var cabinTemp = 31.0
        val seatHeat = IntArray(2)
        val seatVent = IntArray(2)
        var fuelLiters = 32.5
        val tankLiters = 50.0
        /**
         * The car stays at this one fixed position: nothing here moves it, and no command adds a
         * trip or distance.
         */
        val latitude = 30.27415
        val longitude = 120.15515
        val trips = mutableListOf<Trip>()
        var odometer = 8000.0
    }

    @Volatile var car = Car()
        private set
    private val captchas = HashMap<String, JSONObject>()   // lot_number → the result its page hands out
    private val passedLots = HashSet<String>()
    private val tokens = HashSet<String>()

    /** A fresh account and car: the car has driven three trips, 1, 3 and 20 days ago. */
    @Synchronized
    fun reset(now: Long = System.currentTimeMillis()) {
        car = Car().apply {
            for ((i, p) in listOf(1 to 12.5, 3 to 30.2, 20 to 80.0).withIndex()) {
                val start = now - p.first * DAY
                trips += Trip("T${i + 1}", start, start + 40 * 60_000L, p.second)
                odometer += p.second
            }
        }
        captchas.clear(); passedLots.clear(); tokens.clear()
    }

    fun start(): String {
        reset()
        StubHost.route("/h5/captcha/index.html") { captchaPage(it) }
        StubHost.route("/ms-user-auth/api/v1.0/captcha/verify") { json(it, verify(JSONObject(StubHost.body(it)))) }
        StubHost.route("/ms-user-auth/api/v1.0/auth/login") { json(it, login(JSONObject(StubHost.body(it)))) }
        StubHost.route("/ms-vehicle/api/v1.0/vehicle/list") { ex -> authed(ex) { vehicles() } }
        StubHost.route("/ms-vehicle-status/api/v2.0/vehicle/status/latest") { ex ->
            authed(ex) { ifCar(StubHost.query(ex)["vin"]) { ok(JSONObject().put("vehicleStatus", status())) } }
        }
        StubHost.route("/ms-remote-control/api/v1.0/vehicle/control") { ex ->
            val body = JSONObject(StubHost.body(ex))
            authed(ex) { ifCar(body.optString("vin")) { control(body) } }
        }
        StubHost.route("/ms-trip/api/v1.0/vehicle/trips") { ex ->
            val q = StubHost.query(ex)
            authed(ex) { ifCar(q["vin"]) { trips(q) } }
        }
        return StubHost.use()
    }

    // ---- captcha: the page hands out a result once the person passes; verify checks it once ----

    @Synchronized
    private fun issueCaptcha(): JSONObject {
        val lot = UUID.randomUUID().toString().replace("-", "")
        val result = JSONObject().put("lot_number", lot).put("pass_token", UUID.randomUUID().toString())
            .put("gen_time", (System.currentTimeMillis() / 1000).toString())
            .put("captcha_output", lot.reversed())
        captchas[lot] = result
        return result
    }

    private fun captchaPage(ex: HttpExchange) {
        val html = """<!doctype html><html><head><meta charset="utf-8"><title>安全验证</title></head><body>
            |<button id="pass" style="display:none" onclick="pass()">点击完成验证</button>
            |<script>
            |var result = ${issueCaptcha()};
            |window.jsBridge = { callback: function (what) { if (what === 'showBox') document.getElementById('pass').style.display = 'block'; } };
            |function pass() { JSInterface.gt4Notify(JSON.stringify({ type: 'result', data: result })); }
            |JSInterface.gt4Notify(JSON.stringify({ type: 'ready' }));
            |</script></body></html>""".trimMargin()
        StubHost.reply(ex, 200, html, "text/html; charset=utf-8")
    }

    @Synchronized
    private fun verify(b: JSONObject): JSONObject {
        val issued = captchas.remove(b.optString("lot_number")) ?: return fail(2001, "验证已过期，请重新验证")
        val same = listOf("pass_token", "gen_time", "captcha_output").all { issued.optString(it) == b.optString(it) }
        if (!same) return fail(2002, "验证未通过")
        passedLots += issued.optString("lot_number")
        return ok(JSONObject().put("result", "success"))
    }

    // ---- account ----

    @Synchronized
    private fun login(b: JSONObject): JSONObject {
        if (!passedLots.remove(b.optString("lotNumber"))) return fail(1003, "安全验证已失效，请重新验证")
        if (b.optString("account") != ACCOUNT) return fail(1002, "账号不存在")
        if (b.optString("password") != PASSWORD) return fail(1001, "账号或密码错误")
        val token = UUID.randomUUID().toString()
        tokens += token
        return ok(JSONObject().put("token", token).put("refreshToken", UUID.randomUUID().toString()).put("userId", "u10001"))
    }

    private fun vehicles() = ok(JSONObject().put("list", JSONArray().put(JSONObject()
        .put("vin", VIN).put("seriesCode", "FS11").put("brandCode", "GEELY").put("tspPlatform", 3)
        .put("modelName", "星越L 2.0T").put("seriesName", "星越L"))))

    // ---- the car ----

    @Synchronized
    private fun status(): JSONObject = with(car) {
        fun f(b: Boolean) = if (b) "1" else "0"
        val names = listOf("Driver", "Passenger", "DriverRear", "PassengerRear")
        JSONObject().put("updateTime", System.currentTimeMillis().toString())
            .put("basicVehicleStatus", JSONObject()
                .put("engineStatus", if (engineOn) "running" else "off")
                .put("distanceToEmpty", (fuelLiters / 7.6 * 100).toInt())
                .put("fuelLevel", Math.round(fuelLiters / tankLiters * 100).toDouble())
                .put("fuelAmount", fuelLiters)
                .put("position", JSONObject().put("latitude", latitude).put("longitude", longitude)))
            .put("additionalVehicleStatus", JSONObject()
                .put("drivingSafetyStatus", JSONObject().apply {
                    put("doorLockStatusDriver", f(locked))
                    names.forEachIndexed { i, n -> put("doorOpenStatus$n", f(doors[i])) }
                    put("trunkOpenStatus", f(trunkOpen)).put("trunkLockStatus", f(!trunkOpen))
                })
                .put("climateStatus", JSONObject().apply {
                    put("interiorTemp", cabinTemp).put("exteriorTemp", 26.0)
                    names.forEachIndexed { i, n -> put("winStatus$n", f(windows[i])) }
                    put("sunroofOpenStatus", f(sunroofOpen)).put("curtainOpenStatus", f(sunshadeOpen))
                    put("preClimateActive", climateOn)
                    put("drvHeatSts", seatHeat[0]).put("passHeatingSts", seatHeat[1])
                    put("drvVentSts", seatVent[0]).put("passVentSts", seatVent[1])
                })
                .put("maintenanceStatus", JSONObject().apply {
                    put("odometer", odometer).put("distanceToService", 5000 - odometer % 5000)
                    names.forEachIndexed { i, n -> put("tyreStatus$n", 250 - i); put("tyreTemp$n", 28 + i) }
                    put("engineCoolantTemperature", if (engineOn) 88 else 30)
                    put("mainBatteryStatus", JSONObject().put("voltage", if (engineOn) 14.2 else 12.6))
                })
                .put("runningStatus", JSONObject().put("aveFuelConsumption", 7.6)))
    }

    /** Applies one command to the car; a service or target this car lacks is answered as not executed. */
    @Synchronized
    private fun control(b: JSONObject): JSONObject {
        val p = HashMap<String, String>()
        val arr = b.optJSONArray("serviceParameters") ?: JSONArray()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { p[it.optString("key")] = it.optString("value") }
        val start = b.optString("command") == "start"
        val c = car
        val seat = if ((p["rce.heat"] ?: p["rce.ventilation"]) == "front-left") 0 else 1
        val done = when (b.optString("serviceId")) {
            "RDL", "RDU" -> {
                val lock = b.optString("serviceId") == "RDL"
                if (p["target"] == "trunk") c.trunkOpen = !lock else c.locked = lock
                true
            }
            "RHL" -> true
            "RES" -> { c.engineOn = start; true }
            "RWS" -> when (p["target"]) {
                "window", "ventilate" -> { c.windows.fill(start); true }
                "sunshade" -> { c.sunshadeOpen = start; true }
                "sunroof" -> { c.sunroofOpen = start; true }
                else -> false
            }
            "RCE", "RSH" -> when (p["rce.conditioner"]) {
                "1" -> {
                    c.climateOn = start
                    // The cabin jumps straight to the set temperature when climate starts and
                    // keeps it after climate stops, where a real cabin warms or cools over time.
                    if (start) { c.climateTemp = p["rce.temp"]?.toIntOrNull() ?: c.climateTemp; c.cabinTemp = c.climateTemp.toDouble() }
                    true
                }
                "3" -> { c.seatHeat[seat] = if (start) p["rce.level"]?.toIntOrNull() ?: 1 else 0; true }
                "4" -> { c.seatVent[seat] = if (start) p["rce.level"]?.toIntOrNull() ?: 1 else 0; true }
                else -> false
            }
            else -> return fail(3001, "未知的服务：${b.optString("serviceId")}")
        }
        return ok(JSONObject().put("status", if (done) "SUCCEED" else "FAILED")
            .put("message", if (done) "执行成功" else "车辆不支持该操作"))
    }

    /** Trips that start within [startTime, endTime], newest first, one page. */
    @Synchronized
    private fun trips(q: Map<String, String>): JSONObject {
        val from = q["startTime"]?.toLongOrNull() ?: 0L
        val to = q["endTime"]?.toLongOrNull() ?: Long.MAX_VALUE
        val page = (q["pageIndex"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (q["pageSize"]?.toIntOrNull() ?: 10).coerceAtLeast(1)
        val hit = car.trips.filter { it.start in from..to }.sortedByDescending { it.start }
        val list = JSONArray()
        hit.drop((page - 1) * size).take(size).forEach {
            list.put(JSONObject().put("tripId", it.id).put("startTime", it.start).put("endTime", it.end)
                .put("mileage", it.km).put("avgSpeed", it.km / ((it.end - it.start) / 3_600_000.0)).put("avgFuel", 7.6))
        }
        return ok(JSONObject().put("total", hit.size).put("list", list))
    }

    // ---- plumbing ----

    private fun ok(data: JSONObject) = JSONObject().put("code", 0).put("message", "").put("data", data)
    private fun fail(code: Int, message: String) = JSONObject().put("code", code).put("message", message)
    private fun json(ex: HttpExchange, o: JSONObject) = StubHost.reply(ex, 200, o.toString())

    private fun authed(ex: HttpExchange, answer: () -> JSONObject) {
        val known = synchronized(this) { ex.requestHeaders.getFirst("Authorization") in tokens }
        json(ex, if (known) answer() else fail(401, "登录已失效，请重新登录"))
    }

    private fun ifCar(vin: String?, answer: () -> JSONObject) = if (vin == VIN) answer() else fail(404, "账号下没有这辆车")
}
