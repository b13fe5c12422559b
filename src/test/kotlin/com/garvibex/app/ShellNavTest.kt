/*
 * Drives a logged-in MainActivity through nav extras delivered with newIntent. relogin shows the
 * re-login dialog only after the session is marked expired, and its confirm returns to the login
 * screen. op_password opens a dialog whose texts include the PIN label, and the home Bluetooth key
 * entry opens its page. The activity controller is lazy, so each test logs in on its first use of
 * main. The two texts helpers walk a dialog window to its compose root and collect every text in
 * its unmerged semantics tree.
 */
package com.garvibex.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.garvibex.app.ui.ControlFailure
import com.garvibex.stubs.CloudStub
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode

/** A logged-in MainActivity: nav_target relogin shows the dialog, op_password opens the PIN entry; the home icon opens the Bluetooth key. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShellNavTest {
    /**
     * An empty rule that finds the Compose content of the activity each test builds.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun loggedIn() {
        // Only the cloud starts here; the activity is built and logged in when main is first read.
        CloudStub.start()
    }

    /**
     * Lazy, so building the activity and logging in happen at the first use of main, after
     * CloudStub has started.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().also { Shell.logIn(compose) } }

    private fun open(target: String) {
        // Delivers the target to the running activity instead of building a new one.
        main.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_NAV, target))
        // Shell.logIn turns off autoAdvance, so the clock moves only when told; half a second lets
        // the navigation take effect.
        compose.mainClock.advanceTimeBy(500)
    }

    @Test
    fun reloginShowsTheDialogWhenTheSessionExpired() {
        open("relogin")
        // a session still valid shows nothing
        compose.onAllNodesWithText(app.getString(R.string.relogin_title)).fetchSemanticsNodes().let { check(it.isEmpty()) }
        // Marking the session expired is the only change before the same target is sent again.
        ControlFailure.markSessionExpired(app)
        open("relogin")
        compose.onNodeWithText(app.getString(R.string.relogin_title)).assertExists()
        compose.onNodeWithText(app.getString(R.string.relogin_body)).assertExists()
        // 重新登录: the runtime logs out and the login screen comes back
        compose.onNodeWithText(app.getString(R.string.relogin_confirm)).performClick()
        // Exactly two text fields, account and password, mean the login screen is back.
        Shell.until(compose) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun homeOpensTheBluetoothKey() {
        // Reading main builds the activity and logs in, leaving the home tab showing.
        main
        compose.onNodeWithText("蓝牙钥匙").performClick()
        Shell.until(compose) { compose.onAllNodesWithText("无感解锁").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun opPasswordOpensThePinEntry() {
        open("op_password")
        // the focused field keeps the dialog from idling: its texts are read from the dialog's own compose root
        compose.mainClock.advanceTimeBy(1_000)
        // Runs queued main-looper work so the dialog window exists and is shown before it is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains("控车密码"))
    }

    /**
     * Descends views until a compose root is found, then reads its unmerged semantics tree; other
     * leaf views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is RootForTest -> texts(v.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Lists each node's own texts first, then its children's in order.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + n.children.flatMap { texts(it) }
}
