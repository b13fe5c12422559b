package com.garvibex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import com.garvibex.app.ui.AppRuntime
import com.garvibex.app.ui.DestinationSearch
import com.garvibex.app.ui.FindCarMap
import com.garvibex.app.ui.LocationCalibratePanel
import com.garvibex.app.ui.ParkingPhotoScreen
import com.garvibex.app.ui.VehicleLocationCard
import com.garvibex.app.ui.VehiclePlaceMemory
import com.garvibex.stubs.AmapStub
import com.garvibex.stubs.CloudStub
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var runtime: AppRuntime
    private lateinit var activity: ComponentActivity

    @Before
    fun signedInWithStatus() {
        CloudStub.start()
        AmapStub.start()
        VehiclePlaceMemory.clear()
        runtime = AppRuntime(app)
        enter(runtime)
        runBlocking { runtime.refreshStatus() }
    }

    private fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
    }

    private fun card() = show {
        VehicleLocationCard(runtime, runtime.statusFlow.collectAsState().value, System.currentTimeMillis(), onOpen = {}, onSendDestination = {})
    }

    private fun await(check: () -> Boolean) = compose.waitUntil(20_000, check)
    private fun awaitText(text: String, substring: Boolean = false) =
        await { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun car() = runtime.statusFlow.value!!.let { it.latitude!! to it.longitude!! }

    private fun mapView(v: View = activity.window.decorView): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    @Test
    fun cardShowsAddressAndMapOfTheCarsPosition() {
        runtime.setAmapKey("web-key")
        val (lat, lng) = car()
        card()
        awaitText(String.format(Locale.US, "经%.4f纬%.4f号", lng, lat), substring = true)
        await { compose.onAllNodesWithContentDescription("车辆位置地图").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun withoutAmapKeyTheCardAsksForOne() {
        card()
        awaitText("配好高德 Key 后显示地址")
        val (lat, lng) = car()
        compose.onNodeWithText(VehicleLocationRules.coordinateText(lat, lng)).assertExists()
    }

    @Test
    fun navigateToCarStartsTheMapAtTheCar() {
        card()
        compose.onNodeWithText("导航到车辆").performClick()
        awaitText("驾车")
        compose.onNodeWithText("驾车").performClick()
        val (lat, lng) = car()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MapIntents.amapUri(lat, lng, MapIntents.COORD_DEST_LABEL, NavMode.CAR), started.data.toString())
    }

    @Test
    fun searchedDestinationIsListedAndSentToTheMap() {
        runtime.setAmapKey("web-key")
        val messages = mutableListOf<String>()
        show { DestinationSearch(runtime, onDismiss = {}, onMessage = { messages += it }) }
        compose.onNode(hasSetTextAction()).performTextInput("西湖")
        compose.onNodeWithText("搜索").performClick()
        awaitText("西湖停车场")
        compose.onNodeWithText("西湖店").assertExists()
        compose.onAllNodesWithText("发到车机")[2].performClick()
        val uri = shadowOf(activity).nextStartedActivity.data.toString()
        assertTrue(uri, uri.startsWith("androidamap://route/plan/?dlat=30.280000&dlon=120.170000&dname=${URLEncoder.encode("西湖停车场", "UTF-8")}"))
        assertEquals(listOf("已在高德中规划「西湖停车场」，手机与车机同账号即可同步"), messages)
    }

    @Test
    fun findCarMapOpensWithTiles() {
        val (lat, lng) = car()
        show { FindCarMap(lat, lng, recenterKey = 0) }
        compose.waitForIdle()
        val map = mapView()!!
        await {
            map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
            map.tileProvider.tileCache.size > 0
        }
        assertEquals(lat, map.overlays.filterIsInstance<Marker>().single().position.latitude, 1e-9)
    }

    @Test
    fun calibrationIsSavedAndMovesTheShownPoint() {
        val before = car().first
        show {
            val st = runtime.statusFlow.collectAsState().value!!
            val cal = runtime.locationCalibration.collectAsState().value
            Column {
                FindCarMap(st.latitude!!, st.longitude!!, recenterKey = 0, calibrating = true, modifier = Modifier.height(200.dp))
                LocationCalibratePanel(cal, onChange = { runtime.setLocationCalibration(it) }, onDone = {})
            }
        }
        compose.onNodeWithContentDescription("向北 50 米").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(50, AppRuntime(app).locationCalibration.value.north)
        val after = car().first
        assertTrue(after > before)
        assertEquals(after, mapView()!!.overlays.filterIsInstance<Marker>().single().position.latitude, 1e-9)
        compose.onNodeWithText(LocationCalibrator.describe(0, 50)).assertExists()
    }

    @Test
    fun parkingPhotoFromAPickedImageIsStoredAndShown() {
        val messages = mutableListOf<String>()
        show { ParkingPhotoScreen(runtime, onBack = {}, onMessage = { messages += it }) }
        compose.onNodeWithText("拍一张停车位照片").performScrollTo().performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        // The camera writes the picked image where it was asked to (the FileProvider's files-path).
        @Suppress("DEPRECATION") val out = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("${app.packageName}.fileprovider", out.authority)
        File(app.filesDir, out.path!!.removePrefix("/files/")).outputStream().use {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
        await { compose.onAllNodesWithContentDescription("停车位照片，点击放大").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("停车位已拍照"), messages)
        assertEquals(640, ParkingPhotoStore.load(app, 1400)!!.width)
    }

    @Test
    fun officialParkingPhotoAnswersUnsupported() {
        show { ParkingPhotoScreen(runtime, onBack = {}) }
        compose.onNodeWithText("换用车端照片（部分车型）").performClick()
        awaitText("这台车不支持车端照片")
        assertTrue(runtime.officialPhotoStatus.value is OfficialPhotoStatus.Unsupported)
    }

    /** Logs in through [AppRuntime.login] on a worker thread while the test plays the person on the captcha page. */
    private fun enter(runtime: AppRuntime) {
        val worker = Executors.newSingleThreadExecutor()
        try {
            val done = worker.submit(Callable { runBlocking { runtime.login(CloudStub.ACCOUNT, CloudStub.PASSWORD) } })
            var intent: Intent? = null
            while (intent == null) {
                shadowOf(Looper.getMainLooper()).idle()
                intent = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == CaptchaActivity::class.java.name }
                if (done.isDone) { done.get(); return }
                Thread.sleep(5)
            }
            val page = Robolectric.buildActivity(CaptchaActivity::class.java, intent).setup().get()
            val web = web(page.window.decorView)
            val result = Regex("var result = (\\{.*?\\});").find(URL(shadowOf(web).lastLoadedUrl).readText())!!.groupValues[1]
            (shadowOf(web).getJavascriptInterface("JSInterface") as CaptchaActivity.Bridge)
                .gt4Notify(JSONObject().put("type", "result").put("data", JSONObject(result)).toString())
            shadowOf(Looper.getMainLooper()).idle()
            done.get(20, TimeUnit.SECONDS)
        } finally {
            worker.shutdown()
        }
    }

    private fun web(v: View): WebView = v as? WebView
        ?: (0 until (v as ViewGroup).childCount).firstNotNullOf { i -> runCatching { web(v.getChildAt(i)) }.getOrNull() }
}
