/*
 * Drives MainActivity under Robolectric through 我的 → 设置, with StatusBarManager's tile request
 * replaced by a shadow that records each requested tile class and reports the tile as added. The
 * one test first adds the sunshade tile and checks that exactly that service was requested. It
 * then turns 控车二次确认 off, unlocks from 首页 and waits for the stub car to unlock. Finally it turns
 * the switch back on and expects the confirm dialog instead.
 */
package com.garvibex.app.ui

import androidx.compose.ui.test.hasText
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.garvibex.app.MainActivity
import com.garvibex.app.Shell
import com.garvibex.app.tiles.SunshadeTileService
import com.garvibex.stubs.CloudStub
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** 我的 → 设置 from MainActivity: the control-centre tiles are added from their rows; 控车二次确认 decides whether 首页's 解锁 asks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [SettingsTest.AddTileDialog::class])
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The system's 「添加到控制中心」 dialog, answered with 添加. */
    @Implements(StatusBarManager::class)
    class AddTileDialog {
        @Implementation
        fun requestAddTileService(tile: ComponentName, label: CharSequence, icon: Icon, executor: Executor, result: Consumer<Int>) {
            // Records the full class name, so the test's list comparison also fails on a second or
            // different request.
            asked += tile.className
            // The result goes through the executor the app passed in, as the platform call does,
            // rather than straight back on the calling thread.
            executor.execute { result.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) }
        }

        // Kept in the companion, so it outlives each test instance and must be cleared before each
        // test.
        companion object { val asked = mutableListOf<String>() }
    }

    @Before
    fun cloud() {
        CloudStub.start()
        AddTileDialog.asked.clear()
    }

    /**
     * Taps the texts in the order given, so a call can walk a path such as tab, row, then switch.
     */
    private fun tap(vararg texts: String) = texts.forEach { Shell.tap(compose, hasText(it)) }

    /**
     * Fetches without asserting: gives false rather than failing when no node has exactly this
     * text.
     */
    private fun sees(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun unlockOnHome() {
        compose.onNodeWithContentDescription("返回").performClick()
        Shell.until(compose) { sees("首页") }
        tap("首页")
        compose.onNodeWithContentDescription("解锁").performClick()
        // Moves the Compose clock on 500 ms, so whatever the unlock tap starts has time to run
        // before the caller polls.
        compose.mainClock.advanceTimeBy(500)
    }

    @Test
    fun tilesAreAddedAndTheConfirmSwitchDecidesIfUnlockAsks() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Shell.logIn(compose)
        // Starts the stub car locked, so an unlock shows up as locked turning false.
        CloudStub.car.locked = true
        tap("我的", "设置", "遮阳帘")
        Shell.until(compose) { sees("已在控制中心") }
        assertEquals(listOf(SunshadeTileService::class.java.name), AddTileDialog.asked)

        tap("控车二次确认")                                  // on by default: now off
        unlockOnHome()
        Shell.until(compose) { !CloudStub.car.locked }
        assertTrue(!sees("确认解锁？"))

        tap("我的", "设置", "控车二次确认")                  // on again
        unlockOnHome()
        Shell.until(compose) { sees("确认解锁？") }
    }
}
