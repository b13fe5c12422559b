/*
 * Logs in on a 360×740 dp screen and works through pages whose controls sit near the floating tab
 * bar, using real touch input at node positions rather than semantic clicks. It submits the
 * charging schedule and checks that the result row ends above the bar's top edge. It long-presses
 * the journal orb at a point worked out from its layout sizes and checks that the microphone
 * permission was requested. It then saves two reminder cards and checks each toast.
 */
package com.garvibex.app.ui

import androidx.compose.ui.test.onLast
import android.Manifest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import com.garvibex.app.MainActivity
import com.garvibex.app.Shell
import com.garvibex.app.journal.QuickLog
import com.garvibex.stubs.CloudStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** 360×740 dp 的手机上，浮在页面底部的标签栏不挡住要点、要看的东西：每一下都是按在控件露出来的位置上的真实触摸。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class TabBarTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun cloud() {
        CloudStub.start()
    }

    private fun nodes(text: String) = compose.onAllNodes(hasText(text, substring = true))
    private fun has(text: String) = nodes(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * The bar's top edge is taken from the last clickable node reading exactly 我的.
     */
    private fun barTop() = compose.onAllNodes(hasText("我的") and hasClickAction()).fetchSemanticsNodes().last().boundsInRoot.top

    private fun touch(text: String) {
        Shell.scrollTo(compose, hasText(text) and hasClickAction())
        // Among several clickable matches, the last one in semantics order is touched.
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performTouchInput { click() }
        // Each touch advances the Compose clock 1 s, so navigation and animations settle before
        // the next step.
        compose.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun savesOrbAndSheetsTakeTheirTouchesAboveTheBar() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Shell.logIn(compose)

        // Waits until the loading text is gone, so the page's buttons exist before they are
        // touched.
        Shell.until(compose) { !has("正在读取车况") }
        touch("充电中心")
        Shell.until(compose) { has("保存并下发设置") }
        touch("保存并下发设置")
        Shell.until(compose) { has("预约充电已提交") }
        // 结果那行整行在标签栏上方
        assertTrue(nodes("预约充电已提交").fetchSemanticsNodes()[0].boundsInRoot.bottom <= barTop())

        touch("记录")
        Shell.until(compose) { QuickLog.HINTS.any(::has) }
        // 球是 84dp 的方块，离右边 18dp，在提示条（文字上下各 7dp 内边距）下方 10dp：按它露出来的中心
        val hint = QuickLog.HINTS.first(::has).let { nodes(it).fetchSemanticsNodes()[0].boundsInRoot }
        val px = compose.density.density
        // At xhdpi px is 2, so with a 360 dp root x = 720 − 60 × 2 = 600 px and y = hint.bottom +
        // 59 × 2 = hint.bottom + 118 px; 42 is half the 84 dp orb.
        val orb = Offset(compose.onRoot().fetchSemanticsNode().boundsInRoot.right - (18 + 42) * px, hint.bottom + (7 + 10 + 42) * px)
        // Down, 600 ms on the Compose clock, then up makes the long press.
        compose.onRoot().performTouchInput { down(orb) }
        compose.mainClock.advanceTimeBy(600)
        compose.onRoot().performTouchInput { up() }
        // 长按起录：先要麦克风权限
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(main).lastRequestedPermission.requestedPermissions)

        for ((card, said) in listOf("保险" to "保险提醒已保存", "保养" to "保养提醒已保存")) {
            touch(card)
            touch("保存")
            // Only the newest toast is read, so each card's message is checked straight after its
            // own save.
            assertEquals(said, ShadowToast.getTextOfLatestToast())
        }
    }
}
