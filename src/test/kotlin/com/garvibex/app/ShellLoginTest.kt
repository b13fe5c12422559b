package com.garvibex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import com.garvibex.app.ui.ControlFeedback
import com.garvibex.stubs.CloudStub
import com.garvibex.stubs.UpdateStub
import kotlinx.coroutines.test.TestDispatcher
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
import org.robolectric.shadows.ShadowDialog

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
    /** [effects]: the rule's queued effect dispatcher, if it has one; it is run while the captcha page is awaited. */
    fun logIn(compose: ComposeTestRule, effects: TestDispatcher? = null) {
        ControlFeedback.clear() // a new process has no control in flight (the sandbox keeps the last test's)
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
            effects?.scheduler?.runCurrent()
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

    /** Moves the clock until some node shows [text] (as part of its text). */
    fun sees(compose: ComposeTestRule, text: String) =
        until(compose) { compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the bottom bar's tab [label] (its clickable, not a page title of the same word) and moves the clock past the switch. */
    fun tab(compose: ComposeTestRule, label: String) {
        compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()
        settle(compose)
    }

    /** Scrolls the last node [m] finds to the middle of each scrolling parent (a lazy list step by step until it exists; 20 s of wall time at most). */
    fun scrollTo(compose: ComposeTestRule, m: SemanticsMatcher) {
        fun node() = compose.onAllNodes(m).fetchSemanticsNodes().lastOrNull()
        var down = true
        val end = System.currentTimeMillis() + 20_000
        while (node() == null) {
            check(System.currentTimeMillis() < end) { "never found $m on: " + texts(compose) }
            // the page's list: the largest scrolling node, the last of equals (a tab is laid over the hidden home page)
            val list = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                .fetchSemanticsNodes().sortedBy { it.size.width.toLong() * it.size.height }.lastOrNull()
            if (list == null) { settle(compose); continue } // nothing scrolls: the page may still be loading
            val range = list.config[SemanticsProperties.VerticalScrollAxisRange]
            if (range.value() == (if (down) range.maxValue() else 0f)) down = !down // one end reached: look the other way
            scrollBy(compose, list, 0f, (if (down) 1 else -1) * list.size.height / 2f)
        }
        var level = 0
        while (true) {
            val n = node() ?: error("no node $m on: " + texts(compose))
            val parent = generateSequence(n.parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.elementAtOrNull(level++) ?: return
            // boundsInRoot is clipped to what shows (empty off screen): the middles come from position and size
            fun SemanticsNode.middle() = positionInRoot + Offset(size.width / 2f, size.height / 2f)
            val (at, box) = n.middle() to parent.middle()
            scrollBy(compose, parent, at.x - box.x, at.y - box.y)
        }
    }

    /** Scrolls to the last clickable node [m] finds (the top one: a tab lies over the hidden home page, a dialog over its page), taps it and moves the clock. */
    fun tap(compose: ComposeTestRule, m: SemanticsMatcher) {
        scrollTo(compose, m and hasClickAction())
        compose.onAllNodes(m and hasClickAction()).onLast().performClick()
        settle(compose)
    }

    /** Runs [node]'s ScrollBy action by ([x], [y]) pixels on the UI thread, then moves the clock past the scroll. */
    fun scrollBy(compose: ComposeTestRule, node: SemanticsNode, x: Float, y: Float) {
        compose.runOnUiThread { node.config[SemanticsActions.ScrollBy].action?.invoke(x, y) }
        repeat(2) { settle(compose) }
    }

    /** Waits for a dialog window to show; its merged nodes, its root drawn once first (a dialog over a settings page may never get its first pass). */
    fun dialogNodes(compose: ComposeTestRule): List<SemanticsNode> {
        until(compose) { Snapshot.sendApplyNotifications(); ShadowDialog.getLatestDialog()?.isShowing == true }
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        fun owner(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { owner(g.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all(owner(root)!!.semanticsOwner.rootSemanticsNode)
    }

    /** Types [text] into the latest dialog's field that shows [label] (its first field when null), then moves the clock. */
    fun typeInDialog(compose: ComposeTestRule, text: String, label: String? = null) {
        val field = dialogNodes(compose).first { SemanticsActions.SetText in it.config && (label == null || label in it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { t -> t.text }) }
        compose.runOnUiThread { field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)) }
        settle(compose)
    }

    /** Presses the latest dialog's clickable that shows [label], then moves the clock. */
    fun pressInDialog(compose: ComposeTestRule, label: String) {
        val button = dialogNodes(compose).first { SemanticsActions.OnClick in it.config && label in it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { t -> t.text } }
        compose.runOnUiThread { button.config[SemanticsActions.OnClick].action!!.invoke() }
        settle(compose)
    }

    /** Moves the clock half a second frame by frame: state written outside composition is announced first, the main looper runs after each frame. */
    fun settle(compose: ComposeTestRule) = repeat(30) {
        Snapshot.sendApplyNotifications() // the rule's finders announce such writes; moving the clock alone does not
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
