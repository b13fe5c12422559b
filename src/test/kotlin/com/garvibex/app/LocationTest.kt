/*
 * Covers the location features reached from the home tab: the card's address and map, navigation
 * to the car, destination search, the find-car map with its marker and calibration, and parking
 * photos. Each test starts CloudStub and AmapStub, clears VehiclePlaceMemory and FileProvider's
 * authority cache, then logs in through Shell. It then taps through the Compose UI and checks the
 * started intent, the semantics tree, osmdroid's MapView or what AppRuntime has stored. Expected
 * coordinates come from the status AppRuntime cached, so a calibration shows up in them.
 */
package com.garvibex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garvibex.app.ui.AppRuntime
import com.garvibex.app.ui.VehiclePlaceMemory
import com.garvibex.stubs.AmapStub
import com.garvibex.stubs.CloudStub
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.core.content.FileProvider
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each location job driven from the home tab of a logged-in MainActivity against the cloud and AMap stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h1600dp")
class LocationTest {
    /**
     * An empty rule: each test builds its own MainActivity in home(), and the rule only finds and
     * drives its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Set by home(); mapView() and the shadow intent checks read the activity built there.
     */
    private lateinit var activity: MainActivity

    @Before
    fun standIns() {
        CloudStub.start()
        AmapStub.start()
        // Cleared so a place remembered in an earlier test does not carry into this one.
        VehiclePlaceMemory.clear()
        // FileProvider keeps each authority's roots for the process, while every test here gets its own files dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Logs in from MainActivity (with the AMap web key [amapKey] set first) and waits on the home tab for the car's status. */
    private fun home(amapKey: String? = null) {
        // The key is stored through a separate AppRuntime before the activity is built, so it is
        // already saved when MainActivity starts.
        amapKey?.let { AppRuntime(app).setAmapKey(it) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Shell.logIn(compose)
        // Matches as a substring because the value shown next to this label varies.
        awaitText("续航", substring = true)
    }

    /**
     * Uses the unmerged tree so texts inside merged clickable cards still match one by one.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Shell.until moves the compose clock in 100 ms steps, so waits cost virtual time, bounded by
     * 20 s of wall time.
     */
    private fun await(check: () -> Boolean) = Shell.until(compose, check)
    private fun awaitText(text: String, substring: Boolean = false) = await { has(hasText(text, substring)) }
    private fun tap(m: SemanticsMatcher) = Shell.tap(compose, m)
    private fun tap(text: String) = tap(hasText(text))

    /** Opens the find-car page by tapping the location card where it shows the car's coordinates. */
    private fun findCar() {
        home()
        // Rebuilds the card's coordinate text with the same VehicleLocationRules formatter, so the
        // click finds the exact node.
        val coordinates = car().let { (lat, lng) -> VehicleLocationRules.coordinateText(lat, lng) }
        awaitText(coordinates)
        // The card may lie below the visible part of the home list, and scrolling first gives the
        // click a laid-out node.
        Shell.scrollTo(compose, hasText(coordinates))
        compose.onNodeWithText(coordinates, useUnmergedTree = true).performClick()
        awaitText("驻车拍照")
    }

    /** The car's shown position, from the status the app cached (calibration applied). */
    private fun car() = AppRuntime(app).apply { loadCachedStatus() }.statusFlow.value!!.let { it.latitude!! to it.longitude!! }

    /**
     * Searches the view tree depth-first for the first MapView and returns null when none is
     * attached.
     */
    private fun mapView(v: View = activity.window.decorView): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    @Test
    fun cardShowsAddressAndMapOfTheCarsPosition() {
        home(amapKey = "web-key")
        val (lat, lng) = car()
        // Longitude comes before latitude, each with four decimals. For example, lng 120.17 and
        // lat 30.28 give 经120.1700纬30.2800号. Locale.US keeps the decimal separator a dot.
        awaitText(String.format(Locale.US, "经%.4f纬%.4f号", lng, lat), substring = true)
        await { has(hasContentDescription("车辆位置地图")) }
    }

    @Test
    fun withoutAmapKeyTheCardAsksForOne() {
        home()
        awaitText("配好高德 Key 后显示地址")
        val (lat, lng) = car()
        // Without a key the coordinate line still shows, in the same format findCar() taps.
        compose.onNodeWithText(VehicleLocationRules.coordinateText(lat, lng), useUnmergedTree = true).assertExists()
    }

    @Test
    fun navigateToCarStartsTheMapAtTheCar() {
        home()
        tap("导航到车辆")
        awaitText("驾车")
        tap("驾车")
        val (lat, lng) = car()
        // Consumes the next intent from the activity shadow's queue of started intents.
        val started = shadowOf(activity).nextStartedActivity
        // The whole URI must equal what MapIntents builds for the cached position with the
        // coordinate label in CAR mode.
        assertEquals(MapIntents.amapUri(lat, lng, MapIntents.COORD_DEST_LABEL, NavMode.CAR), started.data.toString())
    }

    @Test
    fun searchedDestinationIsListedAndSentToTheMap() {
        home(amapKey = "web-key")
        tap("发送目的地")
        // onNode needs exactly one node with a text action. settle() then lets the typed state
        // reach composition before 搜索 is tapped.
        compose.onNode(hasSetTextAction()).performTextInput("西湖")
        Shell.settle(compose)
        tap("搜索")
        awaitText("西湖停车场")
        compose.onNodeWithText("西湖店").assertExists()
        // Takes the third 发到车机 button (index 2). A different result order would send another entry
        // and break the URI check below.
        compose.onAllNodesWithText("发到车机")[2].performClick()
        Shell.settle(compose)
        val uri = shadowOf(activity).nextStartedActivity.data.toString()
        // Only the prefix is checked: the destination latitude and longitude at six decimals, then
        // the URL-encoded name. Parameters after it may vary.
        assertTrue(uri, uri.startsWith("androidamap://route/plan/?dlat=30.280000&dlon=120.170000&dname=${URLEncoder.encode("西湖停车场", "UTF-8")}"))
        // the page closes and the home tab tells what happened
        awaitText("已在高德中规划「西湖停车场」，手机与车机同账号即可同步")
    }

    @Test
    fun findCarMapOpensWithTiles() {
        findCar()
        val map = mapView()!!
        // Tiles arrive asynchronously. Each pass draws the map onto an offscreen bitmap so
        // osmdroid asks for tiles, until its cache holds at least one.
        await {
            map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
            map.tileProvider.tileCache.size > 0
        }
        // Exactly one Marker overlay must exist, at the cached latitude within 1e-9.
        assertEquals(car().first, map.overlays.filterIsInstance<Marker>().single().position.latitude, 1e-9)
    }

    @Test
    fun calibrationIsSavedAndMovesTheShownPoint() {
        findCar()
        val before = car().first
        tap("位置不准？点这里校准")
        // After one tap, a fresh AppRuntime must read north = 50, so the offset is persisted at
        // once.
        tap(hasContentDescription("向北 50 米"))
        assertEquals(50, AppRuntime(app).locationCalibration.value.north)
        val after = car().first
        // Moving north must raise the shown latitude, and the marker must sit exactly on the new
        // value.
        assertTrue(after > before)
        assertEquals(after, mapView()!!.overlays.filterIsInstance<Marker>().single().position.latitude, 1e-9)
        compose.onNodeWithText(LocationCalibrator.describe(0, 50)).assertExists()
    }

    @Test
    fun parkingPhotoFromAPickedImageIsStoredAndShown() {
        home()
        tap(hasContentDescription("拍一张停车位照片"))
        // The capture request is launched for a result, and from here the test answers in place of
        // the camera.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        // The camera writes the picked image where it was asked to (the FileProvider's files-path).
        @Suppress("DEPRECATION") val out = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("${app.packageName}.fileprovider", out.authority)
        // The URI path after the /files/ prefix is the file's path inside filesDir. A solid
        // 640x480 JPEG is written there as the photo.
        File(app.filesDir, out.path!!.removePrefix("/files/")).outputStream().use {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // An empty result intent is enough, because the image was written to the EXTRA_OUTPUT
        // location, not returned in the data.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
        Shell.settle(compose)
        awaitText("停车位已拍照")
        await { has(hasContentDescription("停车位照片")) }
        // ParkingPhotoStore.load, given 1400, must return the stored image at its 640-pixel width.
        assertEquals(640, ParkingPhotoStore.load(app, 1400)!!.width)
    }

    @Test
    fun officialParkingPhotoAnswersUnsupported() {
        // The car-side photo option is reached from the find-car page, and the test expects the
        // unsupported answer for CloudStub's car.
        findCar()
        tap("驻车拍照")
        tap("换用车端照片（部分车型）")
        awaitText("这台车不支持车端照片")
    }
}
