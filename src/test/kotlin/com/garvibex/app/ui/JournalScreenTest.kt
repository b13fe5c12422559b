package com.garvibex.app.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.garvibex.app.journal.CityCatalog
import com.garvibex.app.journal.CityCheckin
import com.garvibex.app.journal.CostEntry
import com.garvibex.app.journal.CostCategory
import com.garvibex.app.journal.GoalProgress
import com.garvibex.app.journal.JournalAutoBackup
import com.garvibex.app.journal.JournalBackup
import com.garvibex.app.journal.JournalData
import com.garvibex.app.journal.JournalDates
import com.garvibex.app.journal.JournalStore
import com.garvibex.app.journal.MedalStats
import com.garvibex.app.journal.Medals
import com.garvibex.stubs.SpeechStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JournalScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var runtime: AppRuntime

    private fun show() {
        runtime = AppRuntime(app)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { JournalScreen(runtime) }
        compose.waitForIdle()
    }

    // 弹层不在滚动区里，那里只点不滚
    private fun tap(text: String) =
        compose.onNode(hasText(text) and hasClickAction() and !hasSetTextAction()).apply { runCatching { performScrollTo() } }.performClick()
    private fun field(text: String) = compose.onNode(hasSetTextAction() and hasText(text)).apply { runCatching { performScrollTo() } }
    private fun shows(text: String) = assertTrue("「$text」不在屏上", compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())

    // 后台线程做完再回主线程：等的时候让主线程的消息照常处理
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue("等不到结果", System.currentTimeMillis() < end)
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    /** 系统文件选择器：用户选了 [uri]。 */
    private fun picked(activity: Activity, uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    private val saved = JournalData(
        costs = listOf(CostEntry("c1", JournalDates.todayStart(), CostCategory.TOLL, 45.0, "高速")),
        checkins = listOf(CityCatalog.of("浙江", "杭州")!!.let { CityCheckin(it.id, it.name, it.province, JournalDates.todayStart()) }),
    )

    @Test
    fun costTypedAndParsedShowInListAndStats() {
        show()
        tap("明细 ›")
        field("金额（元）").performTextInput("50")
        tap("记一笔")
        field("加油 300 / 昨天停车 15").performTextInput("加油 300")
        field("加油 300").performImeAction()

        shows("2 笔")
        shows("¥300")
        shows("¥50")
        shows("¥350")
        assertEquals(setOf(CostCategory.FUEL, CostCategory.CHARGE), runtime.journal.data.value.costs.map { it.category }.toSet())
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("¥350").assertExists()
    }

    @Test
    fun emptyAmountIsRefused() {
        show()
        tap("明细 ›")
        tap("记一笔")
        assertEquals("请输入大于 0 的金额", ShadowToast.getTextOfLatestToast())
        shows("还没有记过一笔")
        assertTrue(runtime.journal.data.value.costs.isEmpty())
    }

    @Test
    fun checkinAndWishShowOnFootprint() {
        show()
        tap("去打卡 ›")
        field("搜城市或省份，点一下打卡").performTextInput("杭州")
        tap("杭州")
        field("搜城市或省份，点一下打卡").performTextInput("成都")
        tap("想去")

        compose.onNodeWithContentDescription("足迹 杭州、成都").assertExists()
        shows("已点亮 1 座城市 · 1 个省份 · 心愿单 1 座")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("1 座 · 1 省").assertExists()
        compose.onNodeWithContentDescription("足迹 杭州、成都").performScrollTo()
    }

    @Test
    fun goalProgressAndMedalsFollowTheData() {
        show()
        tap("设定用车目标")
        val delivery = JournalDates.today().minusDays(400)
        field(JournalDates.dayKey(JournalDates.today())).performTextReplacement(JournalDates.dayKey(delivery))
        tap("3 年")
        tap("保存目标")

        val goal = runtime.journal.data.value.goal!!
        assertEquals(3, goal.targetYears)
        val progress = GoalProgress.of(goal)
        shows("${progress.percent}%")
        shows("已陪伴 ${progress.daysOwned} 天 / ${progress.targetDays} 天")
        fun unlocked() = Medals.unlockedIds(MedalStats.of(runtime.journal.data.value, progress.daysOwned, progress.fraction, null)).size
        val before = unlocked()
        shows("已解锁 $before / ${Medals.ALL.size}")

        runtime.journal.checkin(CityCatalog.findInText("杭州")!!)
        runtime.journal.addCost(CostCategory.CHARGE, 50.0, JournalDates.todayStart())
        compose.waitForIdle()
        assertTrue(unlocked() > before)
        shows("已解锁 ${unlocked()} / ${Medals.ALL.size}")
    }

    @Test
    fun maintenanceAndInsuranceShowTheirHeadline() {
        show()
        tap("保险")
        tap("保存")
        val insurance = runtime.journal.data.value.insurance!!
        val ih = insuranceHeadline(insurance)
        compose.onNodeWithText(ih.subtitle).performScrollTo()
        shows(ih.value)

        tap("保养")
        val last = JournalDates.today().minusMonths(11)
        field(JournalDates.dayKey(JournalDates.today())).performTextReplacement(JournalDates.dayKey(last))
        tap("保存")
        val plan = runtime.journal.data.value.maintenance!!
        val mh = maintenanceHeadline(plan, null)
        compose.onNodeWithText(mh.subtitle).performScrollTo()
        shows(mh.value)
        assertEquals("天", mh.unit)
        assertTrue(mh.soon)
    }

    @Test
    fun exportThenImportRestoresTheData() {
        JournalStore(app).save(null, saved)
        // 设置页的零记一节；换一个 AppRuntime 即换了一次启动
        val current = mutableStateOf(AppRuntime(app))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SettingsScreen(current.value, {}, false, {}) {} }
        val file = Uri.parse("content://documents/journal.json")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(file, written)
        tap("导出数据")
        picked(activity, file)
        until { ShadowToast.getTextOfLatestToast()?.startsWith("零记数据已导出") == true }

        File(app.filesDir, "journal").deleteRecursively()
        current.value = AppRuntime(app)
        compose.waitForIdle()
        assertTrue(current.value.journal.ensureLoaded().isEmpty)
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(written.toByteArray()))
        tap("导入数据")
        picked(activity, file)
        until { compose.onAllNodesWithText("导入零记数据").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("导入").performClick()
        // 合并完才落盘并弹出结果
        until { JournalStore(app).load("") == saved }
        assertEquals(saved, current.value.journal.data.value)
    }

    @Test
    fun autoBackupWritesItsFile() {
        val media = Robolectric.setupContentProvider(MediaDownloads::class.java, "media")
        val written = ByteArrayOutputStream()
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(downloads, "0"), written)
        JournalStore(app).save(null, saved)
        assertTrue(JournalAutoBackup.isDue(app))
        // 打开零记页即首次加载：到期就在后台写当天的备份
        show()
        until { JournalAutoBackup.lastName(app) != null }
        assertTrue(JournalAutoBackup.lastName(app)!!.startsWith("图个吉利零记-自动备份-"))
        assertEquals(JournalAutoBackup.lastName(app), media.names.single())
        assertNull(JournalAutoBackup.lastError(app))
        assertFalse(JournalAutoBackup.isDue(app))
        assertEquals(45.0, JournalBackup.decode(written.toString("UTF-8")).getOrThrow().vehicles.single().data.costTotal, 0.001)
    }

    @Test
    fun recoveryOffersTheSavedSnapshot() {
        // 前一天的数据在次日第一次保存时滚进日快照；次日那次保存把账单弄丢了
        var now = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        JournalStore(app) { now }.save(null, saved)
        now += 24L * 60 * 60 * 1000
        JournalStore(app) { now }.save(null, saved.copy(costs = emptyList()))
        runtime = AppRuntime(app)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SettingsScreen(runtime, {}, false, {}) {} }
        tap("找回历史数据")
        until { compose.onAllNodesWithText("合并到当前车辆").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("日快照 ", substring = true) and hasText("记账 1 笔 · 打卡 1 城", substring = true) and hasClickAction())
            .performClick()
        compose.onNodeWithText("合并到当前车辆").performClick()
        until { runtime.journal.data.value.costs == saved.costs }
        until { compose.onAllNodesWithText("已合并：记账 1 笔 · 打卡 1 城").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun voiceEntryThroughTheSpeechServiceLandsAsCost() {
        SpeechStub.start()
        show()
        runtime.setBaiduAsrKeys(SpeechStub.API_KEY, SpeechStub.SECRET_KEY)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 这一段录音里带着说出的话
        val said = "加油 300".toByteArray()
        var first = true
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                if (first) said.copyInto(audioData, offsetInBytes)
                first = false
                return sizeInBytes
            }
        })

        // 悬浮球在右下角：右 18dp、下 76dp 的内边距里，一个 84dp 的方块
        val root = compose.onRoot().fetchSemanticsNode().boundsInRoot
        val px = compose.density.density
        val orb = Offset(root.right - (18 + 42) * px, root.bottom - (76 + 42) * px)
        compose.onRoot().performTouchInput { down(orb) }
        compose.mainClock.advanceTimeBy(600)
        // 识别在后台线程跑完后回到主线程记账：等的时候让主线程的消息照常处理
        val end = System.currentTimeMillis() + 20_000
        while (runtime.journal.data.value.costs.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            compose.waitForIdle()
        }
        compose.onRoot().performTouchInput { up() }

        val cost = runtime.journal.data.value.costs.single()
        assertEquals(CostCategory.FUEL, cost.category)
        assertEquals(300.0, cost.amount, 0.001)
        shows("¥300")
        ShadowAudioRecord.clearSource()
    }
}

/** 系统「下载」媒体库：insert 记下文件名并给出一个 uri（写入流由测试登记）。 */
class MediaDownloads : ContentProvider() {
    val names = mutableListOf<String>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        names += values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        return Uri.withAppendedPath(uri, (names.size - 1).toString())
    }
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
