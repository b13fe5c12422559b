/*
 * Checks the home screen widget of VehicleWidgetProvider: its status texts, its buttons sending
 * commands to CloudStub's car, and second-tap confirmation ticked in Settings. It also covers a
 * dropped session and the content provider that serves the widget's wallpaper. Widgets are created
 * through Robolectric's AppWidgetManager shadow. text() and tap() fetch the widget's current view
 * by id on every call, so they see the latest update. Every check of widget text waits for the
 * expected value before the car's fields are asserted.
 */
package com.garvibex.app

import androidx.compose.ui.test.hasText
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.garvibex.app.tiles.LockTileService
import com.garvibex.app.tiles.UnlockTileService
import com.garvibex.app.ui.AppRuntime
import com.garvibex.app.widget.VehicleWidgetProvider
import com.garvibex.app.widget.WidgetWallpaper
import com.garvibex.stubs.CloudStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * Only the settings test uses this rule; it launches its own activity, so the rule starts
     * none.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the shadow always wraps the manager of the current application.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun cloud() {
        CloudStub.start()
    }

    private fun loggedIn() {
        val runtime = AppRuntime(app)
        signIn(runtime)
        runBlocking { runtime.verifyAndSavePin("1234") }
    }

    /**
     * The !! fails the test at once if the widget's layout has no view with that id.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()

    private fun tap(id: Int, view: Int) {
        // performClick fires the click handler the widget attached to that view, as a tap on the
        // home screen would.
        widgets.getViewFor(id).findViewById<View>(view)!!.performClick()
    }

    @Test
    fun widgetShowsTheCarsStatus() {
        loggedIn()
        val id = widgets.createWidget(VehicleWidgetProvider::class.java, R.layout.widget_a)
        // the views are filled from another thread: wait for the whole status
        waitFor { text(id, R.id.wg_time).startsWith("未锁车") && text(id, R.id.wg_ev_value) == "427km" }
    }

    @Test
    fun widgetButtonsReachTheCar() {
        loggedIn()
        val id = widgets.createWidget(VehicleWidgetProvider::class.java, R.layout.widget_a)
        waitFor { text(id, R.id.wg_time).startsWith("未锁车") }

        // Lock and then unlock flip car.locked both ways, so both buttons are shown to reach the
        // car.
        tap(id, R.id.wg_cell_lock)
        waitFor { text(id, R.id.wg_time) == "车辆已上锁" }
        assertTrue(CloudStub.car.locked)
        tap(id, R.id.wg_cell_unlock)
        waitFor { text(id, R.id.wg_time) == "车辆已解锁" }
        assertFalse(CloudStub.car.locked)
        tap(id, R.id.wg_cell_ac)
        waitFor { text(id, R.id.wg_time) == "空调已开启" }
        assertTrue(CloudStub.car.climateOn)
        // The trunk needs two taps: the first only shows a toast and leaves the trunk closed, the
        // second opens it.
        tap(id, R.id.wg_cell_trunk)
        waitFor { ShadowToast.getTextOfLatestToast() == "再点一次后备箱确认打开" }
        assertFalse(CloudStub.car.trunkOpen)
        tap(id, R.id.wg_cell_trunk)
        waitFor { text(id, R.id.wg_time) == "后备箱已开启" }
        assertTrue(CloudStub.car.trunkOpen)
        tap(id, R.id.wg_cell_horn)
        waitFor { text(id, R.id.wg_time) == "已鸣笛寻车" }

        CloudStub.car.locked = true                  // locked at the car; the refresh button reads it
        tap(id, R.id.wg_refresh)
        // After a refresh the status line ends in an update suffix instead of a command result.
        waitFor { text(id, R.id.wg_time).endsWith(" 更新") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun lockTickedInSettingsAsksFirstOnTheWidgetAndTheTile() {
        // This test ticks the setting through the real UI, so it logs in with Shell instead of
        // loggedIn.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Shell.logIn(compose)
        Shell.tab(compose, "我的")
        // Opens Settings, then the per-control second-tap list, and ticks lock only.
        listOf("设置", "快捷控制再点一次", "上锁").forEach { Shell.tap(compose, hasText(it)) }
        val id = widgets.createWidget(VehicleWidgetProvider::class.java, R.layout.widget_a)
        tap(id, R.id.wg_cell_lock)
        waitFor { ShadowToast.getTextOfLatestToast() == "再点一次确认上锁" }
        // The first tap only prompts; nothing reaches the car.
        assertFalse(CloudStub.car.locked)
        tap(id, R.id.wg_cell_lock)
        waitFor { CloudStub.car.locked }

        Robolectric.setupService(UnlockTileService::class.java).onClick()   // 解锁 is not ticked: one tap sends it
        waitFor { !CloudStub.car.locked }
        val lock = Robolectric.setupService(LockTileService::class.java)
        lock.onClick()
        // The tile shows the same prompt in its subtitle and sends nothing until the second click.
        assertEquals("再点一次确认上锁", lock.qsTile.subtitle)
        assertFalse(CloudStub.car.locked)
        lock.onClick()
        waitFor { CloudStub.car.locked }
    }

    @Test
    fun failedCommandShowsWhy() {
        loggedIn()
        val id = widgets.createWidget(VehicleWidgetProvider::class.java, R.layout.widget_a)
        CloudStub.reset()                            // the cloud has dropped the session
        tap(id, R.id.wg_cell_lock)
        waitFor { ShadowToast.getTextOfLatestToast() == "登录已失效，正在打开图个吉利，请重新登录" }
        // The widget starts the app itself with nav_target set to relogin, read here from the next
        // started activity.
        assertEquals("relogin", shadowOf(app).nextStartedActivity.getStringExtra("nav_target"))
        assertFalse(CloudStub.car.locked)
    }

    @Test
    fun wallpaperProviderServesTheSavedImage() {
        // A 40x20 bitmap in one opaque colour gives a real image to save.
        val bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2F86F6.toInt()) }
        assertTrue(WidgetWallpaper.save(app, bmp))
        val uri = WidgetWallpaper.uri(app)
        assertEquals("content://${app.packageName}.widgetwall/wall/1", uri.toString())
        // The provider's stream is compared byte for byte with the saved file widget/wall_1.jpg,
        // so it must serve that file unchanged.
        val served = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(File(app.filesDir, "widget/wall_1.jpg").readBytes(), served)
        assertEquals("image/jpeg", app.contentResolver.getType(uri))
    }
}
