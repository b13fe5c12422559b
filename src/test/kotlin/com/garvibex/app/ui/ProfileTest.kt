package com.garvibex.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garvibex.app.CaptchaActivity
import com.garvibex.app.LauncherIcon
import android.content.ComponentName
import android.content.pm.PackageManager
import com.garvibex.app.geely.CarModelStore
import com.garvibex.app.geely.ControlLog
import com.garvibex.app.geely.RefuelBook
import com.garvibex.stubs.CarPictureStub
import com.garvibex.stubs.CloudStub
import com.garvibex.stubs.UpdateStub
import com.parkingwang.keyboard.view.InputView
import java.io.File
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.GraphicsMode

/** 「我的」页：从 ProfileScreen 出发，真实 AppRuntime 对着车云与更新服务器的替身。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var runtime: AppRuntime
    private lateinit var activity: ComponentActivity

    @Before
    fun loggedIn() {
        CloudStub.start()
        UpdateStub.start()
        runtime = AppRuntime(app)
        login(runtime)
    }

    /** Logs in on a worker thread (the call blocks on the captcha) while the test plays the person on the page. */
    private fun login(rt: AppRuntime) {
        val worker = Executors.newSingleThreadExecutor()
        val done = worker.submit { runBlocking { rt.login(CloudStub.ACCOUNT, CloudStub.PASSWORD) } }
        var intent: Intent? = null
        while (intent == null) {
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(app).nextStartedActivity
            if (done.isDone) return done.get().let { }
            Thread.sleep(5)
        }
        val captcha = Robolectric.buildActivity(CaptchaActivity::class.java, intent).setup().get()
        val web = find<WebView>(captcha.window.decorView).single()
        val result = Regex("var result = (\\{.*?\\});").find(URL(shadowOf(web).lastLoadedUrl).readText())!!.groupValues[1]
        val bridge = shadowOf(web).getJavascriptInterface("JSInterface") as CaptchaActivity.Bridge
        bridge.gt4Notify(JSONObject().put("type", "result").put("data", JSONObject(result)).toString())
        shadowOf(Looper.getMainLooper()).idle()
        done.get(20, TimeUnit.SECONDS)
        worker.shutdown()
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> find(v: View): List<T> = views(v).filterIsInstance<T>()

    /** The accent the pages were last drawn with. */
    private var accent: Color? = null

    /** ProfileScreen with the settings pages it opens, routed and themed the way the main screen does. */
    private fun show(pinOnEntry: Boolean = false) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            var page by remember { mutableStateOf<SettingsPage?>(null) }
            var pin by remember { mutableStateOf(pinOnEntry) }
            var light by remember { mutableStateOf(runtime.lightThemeId()) }
            var dark by remember { mutableStateOf(runtime.darkThemeId()) }
            val appearance = runtime.appearanceMode()
            val theme = ThemeResolver.activeTheme(appearance, false, light, dark)
            val back = { page = null }
            ProvideAppColors(false, theme.accent(false)) {
                accent = LocalAppColors.current.accent
                when (page) {
                    null -> ProfileScreen(runtime, onLogout = {}) { page = it }
                    SettingsPage.SETTINGS -> SettingsScreen(runtime, back, pin, { pin = false }) { page = SettingsPage.CAR_APPEARANCE }
                    SettingsPage.PERSONALIZATION -> PersonalizationScreen(
                        runtime, appearance, { runtime.setAppearanceMode(it) }, light, dark, theme.id, false,
                        onApply = { p ->
                            runtime.setLightThemeId(p.lightThemeId); runtime.setDarkThemeId(p.darkThemeId)
                            light = p.lightThemeId; dark = p.darkThemeId
                        },
                        onOpenCarAppearance = { page = SettingsPage.CAR_APPEARANCE }, onBack = back,
                    )
                    SettingsPage.CAR_APPEARANCE -> CarAppearanceScreen(runtime, back)
                    SettingsPage.PLAYBOOK -> PlaybookScreen(back)
                    SettingsPage.OPEN_SOURCE -> OpenSourceScreen(back)
                    SettingsPage.SUPPORT -> SupportScreen(back, onReadCode = {})
                    SettingsPage.TRIP_LOG -> TripLogScreen(back)
                    SettingsPage.FUEL_BOOK -> RefuelBookScreen(back)
                    SettingsPage.CONTROL_LOG -> ControlLogScreen(back)
                    SettingsPage.VOLT_CHART -> VoltChartScreen(back)
                    SettingsPage.RECORDER -> RecorderScreen(back)
                    SettingsPage.VEHICLE_CAPS -> VehicleCapsScreen(back)
                    else -> androidx.compose.material3.Text("page ${page?.name}")
                }
            }
        }
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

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
            waitFor(onPage)
            compose.onNodeWithContentDescription("返回").performClick()
            waitFor("检查更新")
        }
    }

    @Test
    fun aPickedImageBecomesTheAvatar() {
        val photo = File(app.cacheDir, "photo.png")
        val red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        photo.outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        show()
        compose.onNodeWithContentDescription("头像，点击更换").performClick()
        compose.onNodeWithText("从相册选择照片").performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("选择头像")).fetchSemanticsNodes().isEmpty() }
        val at = compose.onNodeWithContentDescription("头像，点击更换").fetchSemanticsNode().boundsInWindow.center
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        assertEquals(android.graphics.Color.RED, shot.getPixel(at.x.toInt(), at.y.toInt()))
        assertEquals(AvatarChoice.CUSTOM_RAW, AppRuntime(app).avatarChoiceRaw())
    }

    @Test
    fun updateCheckFindsNewerDownloadsAndStartsInstall() {
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        UpdateStub.release("9.9.9", apk, "修了一些问题")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        show()
        tap("检查更新")
        waitFor("发现新版本 v9.9.9")
        compose.onNodeWithText("去下载").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("发现新版本 v9.9.9")).fetchSemanticsNodes().isEmpty() }
        assertArrayEquals(apk, File(app.cacheDir, "update/app-9.9.9.apk").readBytes())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        compose.onNodeWithText("可更新到 v9.9.9").assertExists()
    }

    @Test
    fun updateCheckWithTheSameVersionSaysThereIsNone() {
        UpdateStub.release(runtime.currentVersion(), ByteArray(10))
        show()
        tap("检查更新")
        compose.waitUntil(10_000) { runtime.lastUpdateCheckAt() > 0 }
        waitFor("已是最新 v${runtime.currentVersion()}")
        compose.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
    }

    @Test
    fun paintAndPlateAreSaved() {
        show()
        tap("设置")
        tap("车模外观")
        val paint = CarTint.PRESETS[2]
        tap(paint.label)
        assertEquals(paint.argb and 0xFFFFFF, AppRuntime(app).get3DPaintColor() and 0xFFFFFF)
        // 车牌：点号码框弹出车牌键盘，删光再敲一个新号
        val input = find<InputView>(activity.window.decorView).single()
        input.performClick()
        fun key(k: String) = find<Button>(activity.window.decorView).first { it.text == k }.performClick()
        repeat(input.number.length) { key("删除") }
        listOf("浙", "A", "1", "2", "3", "4", "5").forEach { key(it) }
        compose.waitForIdle()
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
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(m.name).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aRefuelEntryShowsInTheBook() {
        show()
        tap("加油记录")
        tap("记一笔加油")
        compose.onNodeWithText("加油金额（元）").performTextInput("300")
        compose.onNodeWithText("保存").performClick()
        waitFor("1 次")
        val rec = RefuelBook(app).all().single()
        assertEquals(300.0, rec.amount, 0.0)
        compose.onNodeWithText(java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(rec.time)).assertExists()
    }

    @Test
    fun tripLogListsTheCloudsTrips() {
        show()
        tap("行车日志")
        waitFor("3 次")
        val km = CloudStub.car.trips.sumOf { it.km }
        compose.onNodeWithText("%.1f km".format(java.util.Locale.CHINA, km)).assertExists()
    }

    @Test
    fun controlLogListsTheCommandsSent() {
        ControlLog.clear(app)
        runtime.sessionStore.saveOpPassword("1234")
        runBlocking { runtime.control("lock") }
        show()
        tap("控车日志")
        waitFor(ControlLog.read(app).first().action)
        assertTrue(CloudStub.car.locked)
    }

    @Test
    fun pinIsAskedOnEntryAndSet() {
        show(pinOnEntry = true)
        tap("设置")
        // 「去设置控车密码」进来时密码框直接弹出；不是 4 位数字的不保存
        compose.onNode(hasSetTextAction()).performTextInput("24")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        assertEquals("0000", runtime.sessionStore.loadOpPassword())
        compose.onNodeWithText("控车密码").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("2468")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(10_000) { runtime.sessionStore.loadOpPassword() == "2468" }
        runBlocking { runtime.control("lock") }
        assertTrue(CloudStub.car.locked)
    }

    @Test
    fun aToggledSettingSurvivesANewRuntime() {
        show()
        tap("设置")
        assertTrue(runtime.journalEnabled.value)
        tap("用车记录")
        compose.waitForIdle()
        assertEquals(false, AppRuntime(app).journalEnabled.value)
    }

    @Test
    fun launcherIconSwitchEnablesTheOtherAlias() {
        show()
        tap("设置")
        tap(LauncherIcon.displayName(LauncherIcon.STYLE_OFFICIAL))
        fun state(alias: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, app.packageName + alias))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(LauncherIcon.ALIAS_OFFICIAL))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(LauncherIcon.ALIAS_STEERING))
        assertEquals(LauncherIcon.STYLE_OFFICIAL, AppRuntime(app).launcherIcon.value)
    }

    @Test
    fun aThemeAppliedChangesTheColours() {
        show()
        tap("个性化")
        val before = accent
        val other = SeasonThemes.DAY.first { it.id != runtime.lightThemeId() && it.accent != before }
        tap(other.label)
        compose.waitForIdle()
        assertEquals(other.id, AppRuntime(app).lightThemeId())
        assertEquals(other.accent, accent)
    }
}
