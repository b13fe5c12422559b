/*
 * Drives the app's Quick Settings tile services against CloudStub's car and checks the label,
 * subtitle, state and toast each click leaves. loggedIn signs an AppRuntime in and saves a PIN
 * before any tile is created. The logged-out test skips that step and expects the tile to hand
 * over a relaunch intent instead of sending a command. A click sets an in-progress text at once
 * and the final text later. Tests therefore check the first text directly and wait for the second
 * before asserting the car's fields.
 */
package com.garvibex.app

import android.app.PendingIntent
import android.service.quicksettings.Tile
import com.garvibex.app.tiles.ClimateTileService
import com.garvibex.app.tiles.LockTileService
import com.garvibex.app.tiles.TrunkTileService
import com.garvibex.app.tiles.UnlockTileService
import com.garvibex.app.tiles.VehicleTileService
import com.garvibex.app.tiles.WindowTileService
import com.garvibex.app.ui.AppRuntime
import com.garvibex.stubs.CloudStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TileTest {
    /**
     * This is a getter, so every use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun cloud() {
        // Called before each test, the logged-out one included, so every tile command below has
        // the cloud to reach.
        CloudStub.start()
    }

    private fun loggedIn() {
        val runtime = AppRuntime(app)
        signIn(runtime)
        // The PIN is saved before any tile exists, so the tile clicks below go through without
        // asking for it.
        runBlocking { runtime.verifyAndSavePin("1234") }
    }

    /**
     * Robolectric.setupService creates the service and runs its onCreate; the bound keeps each
     * tile typed as its own service class.
     */
    private fun <T : VehicleTileService> tile(cls: Class<T>): T = Robolectric.setupService(cls)

    @Test
    fun lockTileLocksTheCarAndShowsLocked() {
        loggedIn()
        val lock = tile(LockTileService::class.java)
        lock.onClick()
        // The in-progress label is already set when onClick returns, before the command completes.
        assertEquals("上锁中", lock.qsTile.label)
        waitFor { lock.qsTile.label == "已上锁" }
        assertTrue(CloudStub.car.locked)
        assertEquals("执行成功", lock.qsTile.subtitle)
        assertEquals("车辆已上锁，执行成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun climateTileTogglesClimate() {
        loggedIn()
        val ac = tile(ClimateTileService::class.java)
        ac.onClick()
        assertEquals("空调开启中…", ac.qsTile.subtitle)
        waitFor { ac.qsTile.subtitle == "执行成功" }
        assertTrue(CloudStub.car.climateOn)
        assertEquals(Tile.STATE_ACTIVE, ac.qsTile.state)

        // A second click on the same tile sends the opposite command: climate goes off and the
        // state drops to INACTIVE.
        ac.onClick()
        assertEquals("空调关闭中…", ac.qsTile.subtitle)
        waitFor { ac.qsTile.subtitle == "执行成功" }
        assertFalse(CloudStub.car.climateOn)
        assertEquals(Tile.STATE_INACTIVE, ac.qsTile.state)
    }

    @Test
    fun tileStateFollowsRefreshedStatus() {
        loggedIn()
        // the cloud reports trunk, windows and locks; climate and sunshade follow the app's own command record
        val tiles = listOf(TrunkTileService::class.java, WindowTileService::class.java, UnlockTileService::class.java).map { tile(it) }
        // open=true means trunk open, every window open and unlocked, which all three tiles show
        // as ACTIVE; open=false is the reverse and gives INACTIVE. The refresh runs on a separate
        // AppRuntime, not through the tiles.
        fun carIs(open: Boolean) = with(CloudStub.car) {
            trunkOpen = open; windows.fill(open); locked = !open
            runBlocking { AppRuntime(app).refreshStatus() }
        }
        carIs(open = true)
        // The tiles re-read the status only when onStartListening is called, so it is called again
        // after each refresh.
        tiles.forEach { it.onStartListening() }
        assertEquals(List(3) { Tile.STATE_ACTIVE }, tiles.map { it.qsTile.state })
        carIs(open = false)
        tiles.forEach { it.onStartListening() }
        assertEquals(List(3) { Tile.STATE_INACTIVE }, tiles.map { it.qsTile.state })
    }

    @Test
    fun loggedOutTileOpensTheAppToLogIn() {
        // There is no loggedIn call here, so no session exists when the tile is clicked.
        val lock = tile(LockTileService::class.java)
        lock.onClick()
        assertEquals("请先登录", lock.qsTile.subtitle)
        assertEquals("登录已失效，正在打开图个吉利，请重新登录", ShadowToast.getTextOfLatestToast())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // FLAG_NO_CREATE returns a PendingIntent only if one matching the launch intent already
        // exists, so this fetches the one the tile made; its saved intent exposes the extras.
        val handed = PendingIntent.getActivity(app, 0, launch, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        assertEquals("relogin", shadowOf(handed).savedIntent.getStringExtra("nav_target"))
        // Nothing is sent while logged out, so the car stays unlocked.
        assertFalse(CloudStub.car.locked)
    }
}
