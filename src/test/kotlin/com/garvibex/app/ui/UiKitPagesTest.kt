/*
 * Opens 我的 on a logged-in MainActivity and follows the about pages in turn, checking each text by
 * scrolling to it, so a missing text fails the test. Several expected texts come from
 * DisclaimerText, PrivacyText and AppRuntime rather than literals, so they follow the app's own
 * copy. The second test switches the journal off before the activity is built, then checks that
 * the playbook has no 零记 section and still shows a 7.
 */
package com.garvibex.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.garvibex.app.MainActivity
import com.garvibex.app.Shell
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

/** 「我的」下的说明页：关于 → 免责声明 / 隐私条款 → 开源协议与致谢 → 支持开发者 一路点过去；玩法说明按记录页开关编号。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UiKitPagesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun cloud() {
        CloudStub.start()
    }

    private fun profile() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Shell.logIn(compose)
        Shell.tab(compose, "我的")
    }

    private fun tap(m: SemanticsMatcher) = Shell.tap(compose, m)
    private fun tap(text: String) = tap(hasText(text))
    /** Scrolls [text] into view: fails when the page does not hold it. */
    private fun shows(text: String) = Shell.scrollTo(compose, hasText(text))

    @Test
    fun aboutLeadsThroughTheLegalPagesAndBack() {
        profile()
        tap("关于")
        // The expected version comes from AppRuntime.currentVersion, the same source the page
        // uses.
        shows("版本 v${AppRuntime(RuntimeEnvironment.getApplication()).currentVersion()}")

        tap("免责声明")
        shows("一、软件性质说明")
        // The fifth disclaimer section's third item: the page must render at least that far.
        shows(DisclaimerText.SECTIONS[4].items[2])
        // Goes back to 关于, where the next link is tapped.
        tap(hasContentDescription("返回"))

        tap("隐私条款")
        // Privacy sections are read as pairs: first is a heading, second a list of lines.
        shows(PrivacyText.SECTIONS[0].first)
        shows(PrivacyText.SECTIONS[3].second[1])

        tap("开源协议与致谢")
        shows("协议与署名")
        shows("打赏纯属自愿赠与，不构成任何购买或服务关系，也不影响任何功能的使用。")
        shows("若基于本项目二次开发，请保留原作者署名与本项目出处。")

        tap("支持开发者")
        // The two payment codes are found by content description, since they carry no text.
        Shell.scrollTo(compose, hasContentDescription("微信收款码"))
        Shell.scrollTo(compose, hasContentDescription("支付宝收款码"))
        // 「开源协议与源码」回到栈里已有的开源页
        tap("开源协议与源码")
        shows("协议与署名")
    }

    @Test
    fun playbookNumbersJournalSectionOnlyWhenShown() {
        // 记录页关掉时玩法说明不讲零记，后面的小节顺延
        AppRuntime(RuntimeEnvironment.getApplication()).setJournalEnabled(false)
        profile()
        tap("玩法说明")
        shows("更新提醒太频繁？")
        compose.onNodeWithText("零记").assertDoesNotExist()
        // Needs one node whose whole text is 7; a substring match would not count.
        compose.onNodeWithText("7").assertExists()
    }
}
