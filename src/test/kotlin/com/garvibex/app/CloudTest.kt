/*
 * Runs the API client against CloudStub under Robolectric. Most tests log in by finishing the
 * captcha page themselves, then send control commands or read status, and check both the
 * translated JSON and CloudStub's car. All tests share one Session, while api builds a new client
 * on it at every use, so login state lives in Session and TokenStore.
 */
package com.garvibex.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.garvibex.app.geely.Geo
import com.garvibex.app.geely.TokenStore
import com.garvibex.stubs.CloudStub
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val session = Session(deviceId = "test-device")
    private val api get() = LeapmotorApi(session)

    @Before
    fun cloud() {
        CloudStub.start()
    }

    /** Logs in on a worker thread (the call blocks on the captcha) while the test plays the person on the page. */
    private fun login(account: String = CloudStub.ACCOUNT, password: String = CloudStub.PASSWORD): Throwable? {
        val worker = Executors.newSingleThreadExecutor()
        // The worker returns the login's exception, or null on success, so callers can assert on
        // either.
        val done = worker.submit(Callable { runCatching { api.loginWithPassword(account, password) }.exceptionOrNull() })
        var intent: Intent? = null
        // Idles the main looper so the posted captcha start gets recorded. If the login finishes
        // first, its result is returned without any captcha step.
        while (intent == null) {
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(app).nextStartedActivity
            if (done.isDone) return done.get()
            Thread.sleep(5)
        }
        val activity = Robolectric.buildActivity(CaptchaActivity::class.java, intent).setup().get()
        val web = findWeb(activity.window.decorView)
        val html = URL(shadowOf(web).lastLoadedUrl).readText()
        // Non-greedy match up to the first "};" on a single line, taking the object literal the
        // page assigns to result. The !! fails the test when the page has none.
        val result = Regex("var result = (\\{.*?\\});").find(html)!!.groupValues[1]
        val bridge = shadowOf(web).getJavascriptInterface("JSInterface") as CaptchaActivity.Bridge
        bridge.gt4Notify(JSONObject().put("type", "result").put("data", JSONObject(result)).toString())
        shadowOf(Looper.getMainLooper()).idle()
        return done.get(20, TimeUnit.SECONDS).also { worker.shutdown() }
    }

    /**
     * Depth-first search. A leaf that is not a ViewGroup throws ClassCastException, which
     * runCatching turns into null so the search moves on. firstNotNullOf throws if no WebView
     * exists at all.
     */
    private fun findWeb(v: View): WebView = v as? WebView
        ?: (0 until (v as ViewGroup).childCount).firstNotNullOf { i -> runCatching { findWeb(v.getChildAt(i)) }.getOrNull() }

    /**
     * The third ControlCommand argument and sendControl's second argument are the same for every
     * call made here.
     */
    private fun send(cmdid: String, state: String) = api.sendControl(ControlCommand(cmdid, state, "测试"), "")

    private fun message(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    @Test
    fun loginWithCaptchaStoresTokenCarAndSession() {
        // Null means no exception. The token then appears in both TokenStore and session.oldAuth,
        // and CloudStub.VIN is selected in both.
        assertEquals(null, login())
        val store = TokenStore(app)
        assertTrue(store.accessToken.isNotBlank())
        assertEquals(CloudStub.VIN, store.vin)
        assertEquals(CloudStub.VIN, session.selectedVin)
        assertEquals(store.accessToken, session.oldAuth?.token)
        assertEquals("星越L", api.listVehicles().single().carType)
    }

    @Test
    fun loginRefusals() {
        // These are called directly rather than through login, so the refusals must come before
        // any captcha step, or the call would block.
        assertEquals("请填写吉利账号", message { api.loginWithPassword(" ", CloudStub.PASSWORD) })
        assertEquals("请填写账号密码", message { api.loginWithPassword(CloudStub.ACCOUNT, "") })
        assertEquals("账号或密码错误", login(password = "wrong")?.message)
        assertEquals(null, session.oldAuth)
    }

    @Test
    fun statusComesBackTranslated() {
        login()
        val st = api.getVehicleState()
        assertEquals(427, st.getInt("liveRemainingRange"))
        assertEquals(65.0, st.getDouble("fuelSoc"), 0.0)
        assertEquals(CloudStub.car.odometer, st.getDouble("totalMileage"), 0.001)
        assertEquals(250.0, st.getDouble("leftFrontTirePressure"), 0.0)
        assertEquals(0, st.getInt("driverDoorLockStatus"))
        assertEquals("0", st.getString("engineStatus"))
        // Position must come back shifted by Geo.wgsToGcj to within 1e-9, with longitude read from
        // key 3724.
        val (lat, lon) = Geo.wgsToGcj(CloudStub.car.latitude, CloudStub.car.longitude)
        assertEquals(lat, st.getDouble("latitude"), 1e-9)
        assertEquals(lon, st.getDouble("3724"), 1e-9)
    }

    @Test
    fun lockThenStatusShowsLocked() {
        login()
        // The reply's result is expected to be "0", and the next status read shows the driver door
        // locked, where it read 0 before.
        assertEquals("0", send("110", """{"value":"lock"}""").raw.getString("result"))
        assertEquals(1, api.getVehicleState().getInt("driverDoorLockStatus"))
    }

    @Test
    fun acOnAt22ThenStatusShowsIt() {
        login()
        // The 22 sent as text reaches CloudStub.car.climateTemp as the Int 22, and status reports
        // the AC on at 22.0.
        send("170", """{"operate":"manual","temperature":"22"}""")
        val st = api.getVehicleState()
        assertEquals(1, st.getInt("acSwitch"))
        assertEquals(22.0, st.getDouble("interiorTemp"), 0.0)
        assertEquals(22, CloudStub.car.climateTemp)
    }

    @Test
    fun commandTheCodeRejectsAnswersItsMessage() {
        login()
        assertEquals("吉利车型不开放前备箱远程控制", message { send("131", """{"value":"true"}""") })
        assertEquals("该指令在吉利车型上没有对应实现", message { send("999", "{}") })
    }

    @Test
    fun tripsAndRecentMileage() {
        login()
        val data = api.getRecentMileageEnergy().getJSONObject("data")
        // Total mileage is the sum 12.5 + 30.2 = 42.7, matched to 1e-9, alongside two detail
        // entries.
        assertEquals(12.5 + 30.2, data.getDouble("totalMileage"), 1e-9)
        assertEquals(2, data.getJSONArray("detail").length())
    }

    @Test
    fun commandMapping() {
        login()
        send("130", """{"value":"true"}""")
        assertTrue(CloudStub.car.trunkOpen)
        // Value 2 opens every window and value 0 closes them all.
        send("230", """{"value":"2"}""")
        assertTrue(CloudStub.car.windows.all { it })
        send("230", """{"value":"0"}""")
        assertFalse(CloudStub.car.windows.any { it })
        send("240", """{"value":"1"}""")
        assertTrue(CloudStub.car.sunshadeOpen)
        // this car has no RSH service: seat heat falls back to the climate command
        send("301", """{"position":"left_front","level":"2"}""")
        send("370", """{"position":"right_front","level":"3"}""")
        // Index 0 is the left front seat and index 1 the right front. Command 301 set heat level 2
        // on the left, and 370 set ventilation level 3 on the right.
        assertEquals(listOf(2, 0), CloudStub.car.seatHeat.toList())
        assertEquals(listOf(0, 3), CloudStub.car.seatVent.toList())
        send("170", """{"operate":"off"}""")
        assertFalse(CloudStub.car.climateOn)
        assertEquals(0, api.getVehicleState().getInt("acSwitch"))
    }

    @Test
    fun translateMergesLocalMemory() {
        login()
        send("300", """{"value":"1"}""")          // sunroof open, remembered locally
        CloudStub.car.sunroofOpen = false
        val store = TokenStore(app)
        // Local memory is set while the car reports the sunroof closed. Status still shows
        // sunroofOpening 10 and all four windows open.
        store.windowOpen = true
        var st = api.getVehicleState()
        assertEquals(10, st.getInt("sunroofOpening"))
        assertEquals(List(4) { 1 }, windows(st))
        CloudStub.car.windows[0] = true              // the car reports one window: only that one shows
        st = api.getVehicleState()
        assertEquals(listOf(1, 0, 0, 0), windows(st))
    }

    private fun windows(st: JSONObject) = listOf("driverWindowStatus", "rightFrontWindowStatus", "leftRearWindowStatus", "rightRearWindowStatus")
        .map { st.getInt(it) }

    @Test
    fun wgsToGcjShiftsOnlyInsideChina() {
        assertEquals(48.8566 to 2.3522, Geo.wgsToGcj(48.8566, 2.3522))
        val (lat, lon) = Geo.wgsToGcj(39.9042, 116.4074)
        // Degrees become metres at 111,000 m per degree, with longitude scaled by cos(39.9°) ≈
        // 0.77. The Beijing shift must fall between 100 and 1000 m.
        val metres = Math.hypot((lat - 39.9042) * 111_000, (lon - 116.4074) * 111_000 * Math.cos(Math.toRadians(39.9)))
        assertTrue("shift $metres m", metres in 100.0..1000.0)
        assertNotEquals(39.9042, lat, 1e-4)
    }
}
