package com.garvibex.app.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvibex.app.ui.liquid.LiquidBottomTab
import com.garvibex.app.ui.liquid.LiquidBottomTabs
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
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
class UiKitTabsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun tappingATabSelectsIt() {
        var shown = -1
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // The bar as MainScreen lays it out: glass over a layer backdrop, one tab per label.
            var tab by remember { mutableIntStateOf(0) }
            shown = tab
            val backdrop = rememberLayerBackdrop()
            LiquidBottomTabs(selected = { tab }, onSelect = { tab = it }, backdrop = backdrop, tabsCount = 3) {
                listOf("首页", "记录", "我的").forEachIndexed { i, label ->
                    LiquidBottomTab(onClick = { tab = i }) { Text(label) }
                }
            }
        }
        compose.onNodeWithText("我的").performClick()
        compose.waitForIdle()
        assertEquals(2, shown)
        compose.onNodeWithText("记录").performClick()
        compose.waitForIdle()
        assertEquals(1, shown)
    }
}
