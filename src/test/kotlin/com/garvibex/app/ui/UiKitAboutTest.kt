package com.garvibex.app.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UiKitAboutTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aboutShowsVersionAndOpensDisclaimerAndPrivacy() {
        val taps = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val runtime = AppRuntime(activity)
        activity.setContent {
            AboutScreen(runtime, onBack = {}, onDisclaimer = { taps += "disclaimer" }, onPrivacy = { taps += "privacy" })
        }
        compose.onNodeWithText("关于").assertExists()
        compose.onNodeWithText("版本 v${runtime.currentVersion()}").assertExists()
        compose.onNodeWithText("免责声明").performClick()
        compose.onNodeWithText("隐私条款").performClick()
        assertEquals(listOf("disclaimer", "privacy"), taps)
    }
}
