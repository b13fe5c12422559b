/*
 * Drives the 我的 tab of MainActivity under Robolectric, with the cloud and update stubs started
 * before each test. Each test calls show() to log in and open the tab, then taps rows, dialogs and
 * pickers. It checks the result in the saved settings through a new AppRuntime, in the stores the
 * page writes, in the stubs, or in screen pixels from Shell.shot. Dialog inputs go through Shell's
 * dialog helpers and closed(). View-based widgets, such as the plate keyboard, are found by
 * walking the activity's view tree.
 */
package com.garvibex.app.ui

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.garvibex.app.LauncherIcon
import com.garvibex.app.MainActivity
import com.garvibex.app.Shell
import com.garvibex.app.geely.CarModelStore
import com.garvibex.app.geely.ControlLog
import com.garvibex.app.geely.FuelLogStore
import com.garvibex.app.geely.RefuelBook
import com.garvibex.stubs.CarPictureStub
import com.garvibex.stubs.CloudStub
import com.garvibex.stubs.UpdateStub
import com.parkingwang.keyboard.view.InputView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** 「我的」页：从 MainActivity 登录后点「我的」进来，真实 AppRuntime 对着车云与更新服务器的替身。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileTest {
    /**
     * Unlike the journal tests, this rule keeps its default effect context.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun standIns() {
        CloudStub.start()
        UpdateStub.start()
    }

    /**
     * Lists the view and all its descendants depth-first, with each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Keeps only the views of type T from that walk.
     */
    private inline fun <reified T : View> find(v: View): List<T> = views(v).filterIsInstance<T>()

    /** Logs in from MainActivity and taps the 我的 tab. */
    private fun show() {
        // The activity is kept so pickers and screenshots can use it later.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Shell.logIn(compose)
        Shell.tab(compose, "我的")
        // "检查更新" is the marker that the 我的 page is showing.
        waitFor("检查更新")
    }

    /**
     * Unlike the journal tests, this tap does not skip text fields.
     */
    private fun tap(text: String) = Shell.tap(compose, hasText(text))
    private fun has(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = false) = Shell.until(compose) { has(text, substring) }
    // 开着带焦点输入框的弹窗时 compose 不会空闲：先等弹窗关掉再找节点
    private fun closed() = Shell.until(compose) { !ShadowDialog.getLatestDialog().isShowing }

    @Test
    fun eachRowOpensItsPage() {
        show()
        val rows = listOf(
            "设置" to "控车密码", "个性化" to "外观模式", "玩法说明" to "玩法说明", "行车日志" to "最近 60 天", "加油记录" to "记一笔加油", "控车日志" to "控车日志",
            "蓄电池电压" to "怎么读这张表", "行车记录仪" to "连车机热点", "车辆能力" to "全部能力位",
            "支持开发者" to "支持开发者", "开源协议与致谢" to "开源协议与致谢",
        )
        rows.forEach { (row, onPage) ->
            tap(row)
            // Waiting for the marker to disappear first proves the page was left; for rows such as
            // "玩法说明", the destination text equals the row label and would match while still on 我的.
            Shell.until(compose) { !has("检查更新") }
            waitFor(onPage)
            Shell.tap(compose, hasContentDescription("返回"))
            waitFor("检查更新")
        }
    }

    @Test
    fun aPickedImageBecomesTheAvatar() {
        val photo = File(app.cacheDir, "photo.png")
        // A solid red 64×64 PNG, so any pixel at the avatar's centre must read as red.
        val red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        photo.outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        show()
        Shell.tap(compose, hasContentDescription("头像，点击更换"))
        tap("从相册选择照片")
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Answers the avatar picker with the file uri of that PNG.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        Shell.until(compose) { !has("选择头像") }
        val at = compose.onNodeWithContentDescription("头像，点击更换").fetchSemanticsNode().boundsInWindow.center
        // Samples the screenshot at the centre of the avatar node's window bounds.
        assertEquals(android.graphics.Color.RED, Shell.shot(activity).getPixel(at.x.toInt(), at.y.toInt()))
        assertEquals(AvatarChoice.CUSTOM_RAW, AppRuntime(app).avatarChoiceRaw())
    }

    @Test
    fun updateCheckFindsNewerDownloadsAndStartsInstall() {
        // A 200,000-byte payload with varying bytes, compared byte for byte after download.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        show()
        // Publishes version 9.9.9 on the update stub only after the page is up, so the check finds
        // it.
        UpdateStub.release("9.9.9", apk, "修了一些问题")
        tap("检查更新")
        waitFor("发现新版本 v9.9.9")
        tap("去下载")
        Shell.until(compose) { !has("发现新版本 v9.9.9") }
        // The download is saved under the cache as update/app-9.9.9.apk.
        assertArrayEquals(apk, File(app.cacheDir, "update/app-9.9.9.apk").readBytes())
        // Installing is started as a VIEW intent with the package-archive MIME type.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        waitFor("可更新到 v9.9.9")
    }

    @Test
    fun updateCheckWithTheSameVersionSaysThereIsNone() {
        show()
        val runtime = AppRuntime(app)
        UpdateStub.release(runtime.currentVersion(), ByteArray(10))
        tap("检查更新")
        // A recorded check time shows the check has finished before the absence of "发现新版本" is
        // asserted.
        Shell.until(compose) { runtime.lastUpdateCheckAt() > 0 }
        waitFor("已是最新 v${runtime.currentVersion()}")
        assertFalse(has("发现新版本", substring = true))
    }

    @Test
    fun paintAndPlateAreSaved() {
        show()
        tap("设置")
        tap("车模外观")
        // The third preset is used.
        val paint = CarTint.PRESETS[2]
        // a tap while the page is still settling can be lost: tap again until the paint is saved
        Shell.until(compose) { tap(paint.label); AppRuntime(app).get3DPaintColor() and 0xFFFFFF == paint.argb and 0xFFFFFF }
        // 车牌：点号码框弹出车牌键盘，删光再敲一个新号
        val input = find<InputView>(activity.window.decorView).single()
        input.performClick()
        fun key(k: String) = find<Button>(activity.window.decorView).first { it.text == k }.performClick()
        // Deletes once per character of the current plate, so the new number starts from empty.
        repeat(input.number.length) { key("删除") }
        listOf("浙", "A", "1", "2", "3", "4", "5").forEach { key(it) }
        Shell.settle(compose)
        // The plate is saved only when it is applied to the car model.
        tap("应用到车模")
        assertEquals("浙A12345", AppRuntime(app).plateNumber)
    }

    @Test
    fun presetModelsComeThroughTheHost() {
        CarPictureStub.start()
        show()
        tap("设置")
        tap("车模外观")
        // 预设车模的缩略图从图床（替身）下载后显示在网格里
        CarModelStore.models.forEach { m ->
            Shell.until(compose) { compose.onAllNodesWithContentDescription(m.name).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aRefuelEntryShowsInTheBook() {
        show()
        tap("加油记录")
        tap("记一笔加油")
        // 带输入框的弹窗：在它自己的窗口里填写、点按
        Shell.typeInDialog(compose, "300", label = "加油金额（元）")
        Shell.pressInDialog(compose, "保存")
        // Node lookups wait until the dialog has closed, since an open dialog with a focused field
        // keeps compose busy.
        closed()
        waitFor("1 次")
        val rec = RefuelBook(app).all().single()
        assertEquals(300.0, rec.amount, 0.0)
        // The entry's time appears on screen formatted as yyyy-MM-dd HH:mm.
        compose.onNodeWithText(java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(rec.time)).assertExists()
    }

    @Test
    fun aFullyDiscountedRefuelStaysAndTheLoggedRefuelIsBookedOnce() {
        // 一小时前车况采样里加了 40 L 油
        val now = System.currentTimeMillis()
        // Two samples an hour apart; the second must be matched to a refuel of 40 L.
        FuelLogStore(app).record(now - 7_200_000, 10.0, 1000.0, 20.0)
        FuelLogStore(app).record(now - 3_600_000, 50.0, 1010.0, 95.0)
        show()
        tap("加油记录")
        tap("记一笔加油")
        Shell.typeInDialog(compose, "300", label = "加油金额（元）")
        // The discount equals the amount, so the entry is fully discounted and must still be kept.
        Shell.typeInDialog(compose, "300", label = "优惠（元，可空）")
        Shell.pressInDialog(compose, "保存")
        closed()
        waitFor("1 次")
        // A fully discounted entry must not be shown with a missing price.
        assertFalse(has("¥ 待补"))
        tap("记一笔加油")
        Shell.typeInDialog(compose, "200", label = "加油金额（元）")
        Shell.pressInDialog(compose, "保存")
        closed()
        waitFor("2 次")
        // The first entry keeps 300 paid and 300 discount; the second keeps 200 paid and no
        // discount.
        assertEquals(setOf(300.0 to 300.0, 200.0 to 0.0), RefuelBook(app).all().map { it.amountOrig to it.discount }.toSet())
        // Sorted by time, the logged 40 L goes to the first entry only and the second gets 0, so
        // the logged refuel is booked once.
        assertEquals(listOf(40.0, 0.0), RefuelBook(app).all().sortedBy { it.time }.map { it.liters })
    }

    @Test
    fun tripLogListsTheCloudsTrips() {
        show()
        tap("行车日志")
        // The stub's car has three trips.
        waitFor("3 次")
        val km = CloudStub.car.trips.sumOf { it.km }
        // The total is the stub trips' km summed and formatted with one decimal.
        compose.onNodeWithText("%.1f km".format(java.util.Locale.CHINA, km)).assertExists()
    }

    @Test
    fun controlLogListsTheCommandsSent() {
        show()
        // Clears the log after show(), so the only entry comes from the lock sent below.
        ControlLog.clear(app)
        AppRuntime(app).run {
            sessionStore.saveOpPassword("1234")
            // The lock is sent straight through a runtime holding a saved operation password,
            // without the UI.
            runBlocking { control("lock") }
        }
        tap("控车日志")
        waitFor(ControlLog.read(app).first().action)
        // The stub car must actually be locked.
        assertTrue(CloudStub.car.locked)
    }

    @Test
    fun pinIsCheckedAndSet() {
        show()
        tap("设置")
        // 不是 4 位数字的不保存
        tap("控车密码")
        // "24" is not four digits, so saving must leave the password at "0000".
        Shell.typeInDialog(compose, "24")
        Shell.pressInDialog(compose, "保存")
        closed()
        val runtime = AppRuntime(app)
        assertEquals("0000", runtime.sessionStore.loadOpPassword())
        tap("控车密码")
        Shell.typeInDialog(compose, "2468")
        Shell.pressInDialog(compose, "保存")
        // The four-digit PIN is saved in the background, so wait for it.
        Shell.until(compose) { runtime.sessionStore.loadOpPassword() == "2468" }
        runBlocking { runtime.control("lock") }
        assertTrue(CloudStub.car.locked)
    }

    @Test
    fun aToggledSettingSurvivesANewRuntime() {
        show()
        tap("设置")
        // A new runtime is read each time, so the value comes from stored settings; the journal
        // starts enabled.
        assertTrue(AppRuntime(app).journalEnabled.value)
        tap("用车记录")
        // One tap on the row turns it off, and a fresh runtime sees false.
        assertEquals(false, AppRuntime(app).journalEnabled.value)
    }

    @Test
    fun launcherIconSwitchEnablesTheOtherAlias() {
        show()
        tap("设置")
        tap(LauncherIcon.displayName(LauncherIcon.STYLE_OFFICIAL))
        // Reads the enabled state of the activity alias named by package name plus suffix.
        fun state(alias: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, app.packageName + alias))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(LauncherIcon.ALIAS_OFFICIAL))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(LauncherIcon.ALIAS_STEERING))
        assertEquals(LauncherIcon.STYLE_OFFICIAL, AppRuntime(app).launcherIcon.value)
    }

    @Test
    fun aThemeAppliedChangesTheColours() {
        show()
        val runtime = AppRuntime(app)
        // The accent currently in use, resolved from the saved appearance mode and theme ids.
        val before = ThemeResolver.activeTheme(runtime.appearanceMode(), false, runtime.lightThemeId(), runtime.darkThemeId()).accent(false)
        // The chosen day theme must differ in both id and accent, so a colour change can be seen.
        val other = SeasonThemes.DAY.first { it.id != runtime.lightThemeId() && it.accent != before }
        tap("个性化")
        tap(other.label)
        assertEquals(other.id, AppRuntime(app).lightThemeId())
        // 回到「我的」：底栏选中的标签用新主题的强调色
        Shell.tap(compose, hasContentDescription("返回"))
        // onLast picks the last clickable "我的" node, used as the bottom-bar tab.
        val tab = compose.onAllNodes(hasText("我的") and hasClickAction()).onLast().fetchSemanticsNode().boundsInWindow
        val shot = Shell.shot(activity)
        // Collects every pixel inside the tab's bounds, row by row; the new accent must be one of
        // them.
        val colours = (tab.top.toInt() until tab.bottom.toInt()).flatMap { y -> (tab.left.toInt() until tab.right.toInt()).map { x -> shot.getPixel(x, y) } }
        assertTrue(other.accent.toArgb() in colours)
    }
}
