package com.garvibex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garvibex.stubs.CloudStub
import java.net.URL
import org.json.JSONObject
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
        for ((tab, page) in listOf("记录" to "Journal", "我的" to "退出登录", "首页" to "Home")) {
            compose.onNodeWithText(tab).performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText(page, substring = true).fetchSemanticsNodes().isNotEmpty()
            assertDrawn(main)
        }

        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("退出登录").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun emptyPasswordShowsTheCodesMessage() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNode(hasSetTextAction() and hasText("吉利账号")).performTextInput(CloudStub.ACCOUNT)
        compose.onNodeWithText("登录").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("请填写账号密码").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun assertDrawn(activity: Activity) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val colors = (0 until bmp.height step 4).flatMap { y -> (0 until bmp.width step 4).map { x -> bmp.getPixel(x, y) } }.toSet()
        assertTrue("screen drawn blank", colors.size > 2)
    }
}

/** Plays the person: types the stand-in's account and password, taps 登录 and passes the captcha page. */
object Shell {
    fun logIn(compose: ComposeTestRule) {
        compose.onNode(hasSetTextAction() and hasText("吉利账号")).performTextInput(CloudStub.ACCOUNT)
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput(CloudStub.PASSWORD)
        compose.onNodeWithText("登录").performClick()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = null
        val until = System.currentTimeMillis() + 20_000
        while (intent == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(app).nextStartedActivity
            Thread.sleep(5)
        }
        val captcha = Robolectric.buildActivity(CaptchaActivity::class.java, intent!!).setup().get()
        val web = findWeb(captcha.window.decorView)
        val result = Regex("var result = (\\{.*?\\});").find(URL(shadowOf(web).lastLoadedUrl).readText())!!.groupValues[1]
        val bridge = shadowOf(web).getJavascriptInterface("JSInterface") as CaptchaActivity.Bridge
        bridge.gt4Notify(JSONObject().put("type", "result").put("data", JSONObject(result)).toString())
        compose.waitUntil(20_000) { compose.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun findWeb(v: View): WebView = v as? WebView
        ?: (0 until (v as ViewGroup).childCount).firstNotNullOf { i -> runCatching { findWeb(v.getChildAt(i)) }.getOrNull() }
}
