package com.garvibex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garvibex.stubs.CloudStub
import com.garvibex.stubs.UpdateStub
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

/** The app from MainActivity, logged out: login screen, login through the captcha, the three tabs, logout. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShellLoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun cloud() {
        CloudStub.start()
    }

    @Test
    fun loginReachesTheTabsAndLogoutReturns() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.onNodeWithText("登录").assertExists()
        assertDrawn(main)

        Shell.logIn(compose)
        for ((tab, page) in listOf("记录" to "足迹", "首页" to "刷新车况", "我的" to "退出登录")) {
            compose.onNodeWithText(tab).performClick()
            compose.mainClock.advanceTimeBy(1_000)
            Shell.until(compose) { compose.onAllNodesWithText(page, substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertDrawn(main)
        }

        compose.onNodeWithText("退出登录").performClick()
        Shell.until(compose) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun emptyPasswordShowsTheCodesMessage() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNode(hasSetTextAction() and hasText("吉利账号")).performTextInput(CloudStub.ACCOUNT)
        compose.onNodeWithText("登录").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("请填写账号密码").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun assertDrawn(activity: Activity) {
        val bmp = Shell.shot(activity)
        val colors = (0 until bmp.height step 4).flatMap { y -> (0 until bmp.width step 4).map { x -> bmp.getPixel(x, y) } }.toSet()
        assertTrue("screen drawn blank", colors.size > 2)
    }
}

/** Plays the person: types the stand-in's account and password, taps 登录 and passes the captcha page. */
object Shell {
    fun logIn(compose: ComposeTestRule) {
        UpdateStub.release("", ByteArray(0)) // nothing newer published: no update dialog over the tabs
        compose.onNode(hasSetTextAction() and hasText("吉利账号")).performTextInput(CloudStub.ACCOUNT)
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput(CloudStub.PASSWORD)
        compose.onNodeWithText("登录").performClick()
        // the main screen's scene and breathing loops ask for frames without end: from here the test moves the clock
        compose.mainClock.autoAdvance = false
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = null
        val until = System.currentTimeMillis() + 20_000
        while (intent == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(app).nextStartedActivity
            Thread.sleep(5)
        }
        passCaptcha(intent!!)
        until(compose) { compose.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Moves the compose clock until [done] holds (20 s of wall time at most). */
    fun until(compose: ComposeTestRule, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out on: " + texts(compose) }
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The window as the phone shows it (PixelCopy renders through the hardware path the scenes' shaders need). */
    fun shot(activity: Activity): Bitmap {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        return bmp
    }

    fun texts(compose: ComposeTestRule) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | ")

    /** Scrolls [node]'s nearest scrollable parent, if any (its ScrollBy action), to bring the node to the parent's middle, as far as it goes. */
    fun scrollToMiddle(compose: ComposeTestRule, node: SemanticsNodeInteraction) {
        val n = node.fetchSemanticsNode()
        var box = n.parent
        while (box != null && SemanticsActions.ScrollBy !in box.config) box = box.parent
        if (box == null) return
        compose.runOnUiThread { box.config[SemanticsActions.ScrollBy].action!!(0f, n.positionInRoot.y + n.size.height / 2 - box.boundsInRoot.center.y) }
        compose.mainClock.advanceTimeBy(1_000)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
