package com.garvibex.app

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.garvibex.app.ui.ControlFailure
import com.garvibex.stubs.CloudStub
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** nav_target extras reaching a logged-in MainActivity: relogin shows the dialog, op_password opens the PIN entry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShellNavTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun loggedIn() {
        CloudStub.start()
    }

    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().also { Shell.logIn(compose) } }

    private fun open(target: String) {
        main.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_NAV, target))
        compose.waitForIdle()
    }

    @Test
    fun reloginShowsTheDialogWhenTheSessionExpired() {
        open("relogin")
        // a session still valid shows nothing
        compose.onAllNodesWithText(app.getString(R.string.relogin_title)).fetchSemanticsNodes().let { check(it.isEmpty()) }
        ControlFailure.markSessionExpired(app)
        open("relogin")
        compose.onNodeWithText(app.getString(R.string.relogin_title)).assertExists()
        compose.onNodeWithText(app.getString(R.string.relogin_body)).assertExists()
        // 重新登录: the runtime logs out and the login screen comes back
        compose.onNodeWithText(app.getString(R.string.relogin_confirm)).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun opPasswordOpensThePinEntry() {
        open("op_password")
        compose.onNode(hasAnyAncestor(isDialog()) and hasText("控车密码")).assertExists()
    }
}
