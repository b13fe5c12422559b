/*
 * Drives the home page's car showcase, personalisation, header entries and control-button editor
 * after logging in through MainActivity with CloudStub and CarPictureStub running. Compose effects
 * run on a StandardTestDispatcher handed to both the rule and Shell.logIn, so queued effect
 * coroutines run only as the test advances them. Semantics lookups use the unmerged tree. Pixel
 * counts from window screenshots show which picture is actually drawn.
 */
package com.garvibex.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.garvibex.app.LauncherIcon
import com.garvibex.app.MainActivity
import com.garvibex.app.Shell
import com.garvibex.app.geely.CarModelStore
import com.garvibex.stubs.CarPictureStub
import com.garvibex.stubs.CloudStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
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
import java.io.File
import kotlin.math.abs

/** 首页车模展厅、个性化、顶栏入口与控车按钮编辑，从 MainActivity 登录后点按。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeHeroTest {
    // 预设车模下载完（IO 之后）弹 Toast：效果协程排队，回到主线程上继续
    private val effects = StandardTestDispatcher()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = effects)
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: Activity

    @Before
    fun loggedIn() {
        CloudStub.start()
        CarPictureStub.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Shell.logIn(compose, effects)
        // Login counts as finished once a 续航 text appears.
        seen("续航")
    }

    /**
     * useUnmergedTree lets texts inside merged nodes be matched one by one.
     */
    private fun nodes(m: SemanticsMatcher) = compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes()
    private fun seen(text: String) = Shell.until(compose) { nodes(hasText(text, substring = true)).isNotEmpty() }
    private fun gone(m: SemanticsMatcher) = Shell.until(compose) { nodes(m).isEmpty() }
    private fun tap(m: SemanticsMatcher) {
        Shell.until(compose) { nodes(m).isNotEmpty() }
        // The clock steps 300 ms before the click and 500 ms after, and the looper is idled, so
        // animations settle and the click's posted work has run before the next check.
        compose.mainClock.advanceTimeBy(300)
        compose.onAllNodes(m, useUnmergedTree = true)[0].performClick()
        compose.mainClock.advanceTimeBy(500)
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** Brings the text into view first: a touch off the screen lands on nothing. */
    private fun tap(text: String) {
        scroll(text)
        tap(hasText(text))
    }
    private fun scroll(text: String) {
        seen(text)
        Shell.scrollTo(compose, hasText(text))
    }
    private fun back() {
        (main as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        compose.mainClock.advanceTimeBy(500)
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** The checkbox just before the text [label] (the editor's rows are no semantics nodes of their own). */
    private fun toggle(label: String) = SemanticsMatcher("checkbox of $label") { n ->
        val kids = n.parent?.children.orEmpty()
        SemanticsProperties.ToggleableState in n.config &&
            kids.getOrNull(kids.indexOfFirst { it.id == n.id } + 1)?.config?.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true
    }

    /** Pixels of the window within 10 of [argb] on each channel. */
    private fun pixelsLike(argb: Int): Int {
        val bmp = Shell.shot(main)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // s takes 0, 8 and 16, comparing the blue, green and red bytes, and alpha is ignored. For
        // example, 0xFF2F86F6 against 0xFF3080F0 differs by 1, 6 and 6, so that pixel counts.
        return px.count { p -> (0..16 step 8).all { s -> abs((p shr s and 0xFF) - (argb shr s and 0xFF)) <= 10 } }
    }

    @Test
    fun heroShowsTheCarInBothLayoutsAndThePickedPictures() {
        // 纯油车：大字是油量（32.5 / 50 L），不是电量 0%
        seen("65%")
        assertTrue(nodes(hasText("0%")).isEmpty())
        // 快捷切换默认小白点：车模与相伴卡各一颗
        assertEquals(2, nodes(hasContentDescription("随机切换壁纸")).size)

        // 车模外观里关掉 3D、挑一张预设车模（替身按路径给图着色）
        tap("个性化")
        tap("车模外观")
        // Turns off the 3D car model so the hero shows a flat picture.
        tap(isToggleable() and hasAnySibling(hasText("首页显示 3D 车模")))
        val preset = CarModelStore.models.first { it.name == "蓝色星瑞" }
        // The colour expected on screen comes from the hash of the preset URL's path, with alpha
        // set to 0xFF.
        val presetColour = Uri.parse(preset.url).path!!.hashCode() or 0xFF000000.toInt()
        scroll("预设车模")
        tap(hasContentDescription(preset.name))
        seen("首页正在用你自己的这张车模")
        back()
        back()
        // 分置布局：上锁车窗在右上，车模是挑的那张
        seen("车辆已解锁")
        // More than 2,000 matching pixels in the 720x1280 window shows that the chosen picture is
        // drawn.
        Shell.until(compose) { pixelsLike(presetColour) > 2_000 }

        // 经典布局，关掉快捷切换，相伴卡用相册里的一张
        tap("个性化")
        scroll("首页展厅布局")
        tap("经典")
        tap("关闭")
        val magenta = 0xFFFF00FF.toInt()
        val file = File(app.cacheDir, "card.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(magenta) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        scroll("自定义")
        tap(hasText("从相册选一张") and hasAnySibling(hasText("自定义")))
        // The gallery request is answered by hand with RESULT_OK and a file URI to the magenta
        // PNG.
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        seen("已设置，选中后再点一次更换")
        back()
        // 首页：经典布局里同一张车模，没有小白点，相伴卡是挑的图
        seen("续航")
        assertTrue(nodes(hasText("车辆已解锁")).isEmpty())
        // With quick switching off, neither shuffle dot remains.
        gone(hasContentDescription("随机切换壁纸"))
        Shell.until(compose) { pixelsLike(presetColour) > 2_000 }
        scroll("我与我的爱车走过")
        Shell.until(compose) { pixelsLike(magenta) > 2_000 }
    }

    @Test
    fun headerPlaybookAndIconSwitchFollowTheirSettings() {
        // 第一次：提示卡指着玩法图标；「不再提示」后不再出现
        seen("先看一眼右上角")
        tap("不再提示")
        gone(hasText("先看一眼右上角"))
        // The dismissal is persisted and can be read back through PlaybookHint.
        assertTrue(PlaybookHint.isDone(app))
        tap(hasContentDescription("玩法说明"))
        seen("说明书就这几条")
        back()

        tap("换图标")
        seen("桌面图标已换成「官方 Logo」")
        // One tap switches the launcher icon to the official style.
        assertEquals(LauncherIcon.STYLE_OFFICIAL, LauncherIcon.current(app))

        tap("我的")
        tap("设置")
        // Unticking both home entries in Settings removes the playbook icon and the icon switch
        // from the header.
        tap("首页玩法提示图标")
        tap("首页桌面图标切换入口")
        back()
        tap("首页")
        gone(hasContentDescription("玩法说明"))
        gone(hasText("换图标"))
    }

    @Test
    fun controlEditorKeepsWhatWasTicked() {
        // 编辑按钮在快捷控制行末尾：先把这一行划到头
        val row = nodes(hasScrollToIndexAction()).single()
        // Scrolls the single lazy row 2,000 px to the right through its ScrollBy action on the UI
        // thread, to reach the edit button at its end.
        compose.runOnUiThread { row.config[SemanticsActions.ScrollBy].action!!(2_000f, 0f) }
        tap(hasContentDescription("编辑"))
        seen("自定义控车按钮")
        // 已勾满 7 个：不能再勾，先去掉两个再勾引擎启停和闪灯
        assertTrue(nodes(toggle("引擎启停") and isEnabled()).isEmpty())
        tap(toggle("鸣笛寻车"))
        tap(toggle("电池预热"))
        tap(toggle("引擎启停"))
        tap(toggle("闪灯"))
        tap("保存")
        gone(hasText("自定义控车按钮"))
        tap(hasContentDescription("编辑"))
        seen("自定义控车按钮")
        // After saving and reopening, each newly ticked label has exactly one checked box, and the
        // removed one has none.
        for (label in listOf("引擎启停", "闪灯")) assertEquals(1, nodes(toggle(label) and isOn()).size)
        assertTrue(nodes(toggle("鸣笛寻车") and isOn()).isEmpty())
    }
}
