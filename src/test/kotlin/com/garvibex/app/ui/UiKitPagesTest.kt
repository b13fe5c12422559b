package com.garvibex.app.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
class UiKitPagesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val taps = mutableListOf<String>()

    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun disclaimerShowsSectionsAndGoesBack() {
        show { DisclaimerScreen(onBack = { taps += "back" }) }
        compose.onNodeWithText("免责声明").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        assertEquals(listOf("back"), taps)
        compose.onNodeWithText("一、软件性质说明").performScrollTo()
        compose.onNodeWithText(DisclaimerText.SECTIONS[4].items[2]).performScrollTo()
    }

    @Test
    fun privacyShowsClausesAndOpensOpenSource() {
        show { PrivacyScreen(onBack = {}, onOpenSource = { taps += "open-source" }) }
        compose.onNodeWithText("隐私条款").assertExists()
        compose.onNodeWithText(PrivacyText.SECTIONS[0].first).performScrollTo()
        compose.onNodeWithText(PrivacyText.SECTIONS[3].second[1]).performScrollTo()
        tap("开源协议与致谢")
        assertEquals(listOf("open-source"), taps)
    }

    @Test
    fun openSourceShowsThreeClauseCardsAndOpensSupport() {
        show { OpenSourceScreen(onBack = {}, onSupport = { taps += "support" }) }
        compose.onNodeWithText("开源协议与致谢").assertExists()
        compose.onNodeWithText("协议与署名").performScrollTo()
        compose.onNodeWithText("打赏纯属自愿赠与，不构成任何购买或服务关系，也不影响任何功能的使用。").performScrollTo()
        compose.onNodeWithText("若基于本项目二次开发，请保留原作者署名与本项目出处。").performScrollTo()
        tap("支持开发者")
        assertEquals(listOf("support"), taps)
    }

    @Test
    fun playbookNumbersJournalSectionOnlyWhenShown() {
        show { PlaybookScreen(onBack = { taps += "back" }, showZeroNote = false) }
        compose.onNodeWithText("玩法说明").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        assertEquals(listOf("back"), taps)
        compose.onNodeWithText("零记").assertDoesNotExist()
        compose.onNodeWithText("更新提醒太频繁？").performScrollTo()
        compose.onNodeWithText("7").assertExists()
    }

    @Test
    fun supportShowsBothPayCodesAndReadsCode() {
        show { SupportScreen(onBack = {}, onReadCode = { taps += "code" }) }
        compose.onNodeWithText("支持开发者").assertExists()
        compose.onNodeWithContentDescription("微信收款码").assertExists()
        compose.onNodeWithContentDescription("支付宝收款码").assertExists()
        tap("开源协议与源码")
        assertEquals(listOf("code"), taps)
    }
}
