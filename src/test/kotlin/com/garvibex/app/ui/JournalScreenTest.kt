/*
 * Drives the journal screens through MainActivity under Robolectric, with the cloud stub started
 * before each test. Every test begins with launch(), which logs in through Shell and taps down to
 * a page. It then checks both what is on screen and what JournalStore has written for
 * CloudStub.VIN. Compose effects run on a StandardTestDispatcher that is also handed to the login,
 * and settle() drains queued work after each input. File pickers are answered through the activity
 * shadow, content streams are registered on the resolver shadow, and MediaDownloads stands in for
 * the Downloads provider. Voice tests feed a fixed phrase through ShadowAudioRecord.
 */
package com.garvibex.app.ui

import androidx.compose.ui.test.hasContentDescription
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.garvibex.app.MainActivity
import com.garvibex.app.Shell
import com.garvibex.app.journal.CityCatalog
import com.garvibex.app.journal.CityCheckin
import com.garvibex.app.journal.CostCategory
import com.garvibex.app.journal.CostEntry
import com.garvibex.app.journal.CostStats
import com.garvibex.app.journal.GoalProgress
import com.garvibex.app.journal.JournalAutoBackup
import com.garvibex.app.journal.JournalBackup
import com.garvibex.app.journal.JournalData
import com.garvibex.app.journal.JournalDates
import com.garvibex.app.journal.JournalStore
import com.garvibex.app.journal.Medals
import com.garvibex.app.journal.QuickLog
import com.garvibex.stubs.CloudStub
import com.garvibex.stubs.SpeechStub
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** 零记从 MainActivity 登录后点进去：记录页的各卡与详情页，我的 → 设置 里零记的备份与找回。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class JournalScreenTest {
    // 协程从 IO 回来排队到主线程再续（默认的效果上下文会在工作线程上重组）
    private val effects = StandardTestDispatcher()
    /**
     * Giving the rule the same dispatcher means effect coroutines only advance when the test clock
     * or Shell helpers run it, so every wait below must go through settle() or Shell.until.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = effects)

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test so each launch talks to a freshly started cloud stub.
     */
    @Before
    fun cloud() {
        CloudStub.start()
    }

    /** 启动、登录，再依次点 [taps]。 */
    private fun launch(vararg taps: String): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            // The login gets the effects dispatcher too, so its coroutines run on the same queue
            // the rule drives.
            Shell.logIn(compose, effects)
            taps.forEach(::tap)
        }

    /**
     * Moves the compose clock 500 ms ahead, then runs everything posted to the main looper, so
     * animations and main-thread continuations finish before the next step.
     */
    private fun settle() {
        compose.mainClock.advanceTimeBy(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Text fields are excluded, so a label that also appears as a field's placeholder or content
     * cannot be tapped by mistake.
     */
    private fun tap(text: String) = Shell.tap(compose, hasText(text) and !hasSetTextAction())
    private fun back() = Shell.tap(compose, hasContentDescription("返回"))
    /**
     * Scrolls the matching editable node into view before returning it, so input actions work on
     * fields below the fold.
     */
    private fun field(text: String) = (hasSetTextAction() and hasText(text)).let { Shell.scrollTo(compose, it); compose.onNode(it) }
    /**
     * performTextInput adds to whatever the field already holds, so use it only on empty fields.
     */
    private fun type(into: String, text: String) {
        field(into).performTextInput(text)
        settle()
    }
    /**
     * Finds the field by its current text and replaces that text entirely, for fields prefilled
     * with a value such as today's date.
     */
    private fun retype(was: String, text: String) {
        field(was).performTextReplacement(text)
        settle()
    }
    /**
     * Waits until at least one node carries exactly this text.
     */
    private fun shows(text: String) = Shell.until(compose) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Checks once, without waiting, so call it only after the screen has settled.
     */
    private fun gone(text: String) = assertTrue("「$text」还在屏上", compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())
    /** 本车落盘的零记（后台线程写完才读得到）。 */
    private fun stored() = JournalStore(app).load(CloudStub.VIN)

    /** 系统文件选择器：用户选了 [uri]。 */
    private fun picked(activity: Activity, uri: Uri) {
        // Answers the most recent startActivityForResult with RESULT_OK and the chosen uri; the
        // activity must have just launched a picker, or there is no request to answer.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /**
     * One 45.0 toll cost and one Hangzhou check-in, both dated at the start of today; the `!!`
     * throws if the catalog has no such city.
     */
    private val saved = JournalData(
        costs = listOf(CostEntry("c1", JournalDates.todayStart(), CostCategory.TOLL, 45.0, "高速")),
        checkins = listOf(CityCatalog.of("浙江", "杭州")!!.let { CityCheckin(it.id, it.name, it.province, JournalDates.todayStart()) }),
    )

    @Test
    fun costPageShowsTotalsTrendAndCountOfTheRange() {
        // The first tap with an empty amount is rejected with a toast and leaves the list empty.
        launch("记录", "明细 ›")
        tap("记一笔")
        assertEquals("请输入大于 0 的金额", ShadowToast.getTextOfLatestToast())
        shows("还没有记过一笔")
        type("金额（元）", "50")
        tap("记一笔")
        // Each line goes through the quick-entry field and is submitted with the IME action, so
        // "加油 300" lands today and "昨天停车 15" lands yesterday.
        for (line in listOf("加油 300", "昨天停车 15")) {
            type("加油 300 / 昨天停车 15", line)
            field(line).performImeAction()
            settle()
        }
        // With the 50 typed into the form, the range now holds three entries: 300, 50 and 15.
        shows("3 笔")
        listOf("¥300", "¥50", "¥15").forEach(::shows)

        // 今日：今天两笔，趋势是近 7 天，今天与昨天各一根
        tap("今日")
        // Today counts 300 + 50 = 350 across two entries; yesterday's 15 appears only as its own
        // bar in the 7-day trend.
        shows("¥350")
        shows("近 7 天")
        listOf("今天", "昨天", "350", "15").forEach(::shows)
        assertEquals("2", countShown())
        // Switching to all time adds yesterday's 15, giving 365 across three entries, and the
        // trend label changes from 7 days to 6 years.
        tap("全部")
        shows("近 6 年")
        shows("¥365")
        gone("近 7 天")
        assertEquals("3", countShown())
        // 新记一笔，今日的趋势跟着变
        tap("今日")
        // Adding 40 today raises today's total from 350 to 390 and today's count from 2 to 3.
        type("金额（元）", "40")
        tap("记一笔")
        shows("390")
        assertEquals("3", countShown())

        // The store is written off the main thread, so wait for all four entries before reading
        // them.
        Shell.until(compose) { stored().costs.size == 4 }
        // Across the four stored entries, the categories must be exactly fuel, charge and parking.
        assertEquals(setOf(CostCategory.FUEL, CostCategory.CHARGE, CostCategory.PARKING), stored().costs.map { it.category }.toSet())
        back()
        // Back on the journal page, the month figure must match CostStats computed from the stored
        // data.
        shows("¥" + CostStats.money(CostStats.of(stored(), null).thisMonth))
    }

    /** 「笔数」那一格的数字。 */
    private fun countShown(): String {
        // Shell.texts joins the visible texts with " | "; the count is the text just before the
        // "笔数" label, so a missing label gives index -2 and throws.
        val texts = Shell.texts(compose).split(" | ")
        return texts[texts.indexOf("笔数") - 1]
    }

    @Test
    fun mileageSeriesOpensFromTheDashboard() {
        launch("记录")
        // 进记录页记下里程基准，车再开 35.5 km，刷新车况后回来
        Shell.until(compose) { stored().odometerKm != null }
        // Opening the journal page first stores an odometer baseline; the stub odometer then moves
        // 35.5 km past it.
        CloudStub.car.odometer += 35.5
        tap("首页")
        tap("刷新车况")
        tap("记录")
        // The journal page shows the refreshed odometer reading once the car state has been
        // reloaded.
        shows(formatKm(CloudStub.car.odometer))
        tap("首页")
        tap("记录")
        // The daily series is only written after the page is opened again with the new reading, so
        // wait for it before opening the chart.
        Shell.until(compose) { stored().dailyKm.isNotEmpty() }
        tap("累计里程")

        shows("行驶里程")
        shows("1 天有行驶")
        // One driving day of 35.5 km; the daily average of 2.5 km is below that total, so the
        // average covers more days than the one driven.
        listOf("35.5 km", "每日平均", "2.5 km", "最多 · 今天").forEach(::shows)
        tap("周")
        // The weekly view keeps the 35.5 km total; its 4.4 km average is likewise spread over more
        // weeks than the one driven.
        listOf("35.5 km", "每周平均", "4.4 km", "最多 · 本周").forEach(::shows)
        back()
        shows("累计里程")
    }

    @Test
    fun checkinAndWishShowOnFootprint() {
        launch("记录", "去打卡 ›")
        type("搜城市或省份，点一下打卡", "杭州")
        tap("杭州")
        type("搜城市或省份，点一下打卡", "成都")
        tap("想去")

        // The footprint's content description lists both the checked-in city and the wished-for
        // city.
        compose.onNodeWithContentDescription("足迹 杭州、成都").assertExists()
        shows("已点亮 1 座城市 · 1 个省份 · 心愿单 1 座")
        back()
        shows("1 座 · 1 省")
        compose.onNodeWithContentDescription("足迹 杭州、成都").assertExists()
    }

    @Test
    fun goalProgressAndMedalsFollowTheData() {
        launch("记录", "设定用车目标")
        // Reads the single text beginning "已解锁 ", in the form "已解锁 N / total".
        fun unlocked() = Shell.texts(compose).split(" | ").single { it.startsWith("已解锁 ") }
        val before = unlocked()
        val delivery = JournalDates.today().minusDays(400)
        // The delivery-date field is prefilled with today's key, so it is found by that text and
        // replaced with the date 400 days earlier.
        retype(JournalDates.dayKey(JournalDates.today()), JournalDates.dayKey(delivery))
        tap("3 年")
        tap("保存目标")

        Shell.until(compose) { stored().goal != null }
        // The page must show exactly the percent and day counts that GoalProgress derives from the
        // stored goal.
        val goal = stored().goal!!
        assertEquals(3, goal.targetYears)
        val progress = GoalProgress.of(goal)
        shows("${progress.percent}%")
        shows("已陪伴 ${progress.daysOwned} 天 / ${progress.targetDays} 天")
        // 陪伴满 400 天，天数的勋章亮起来
        val after = unlocked()
        // Parses N out of both readings, e.g. "已解锁 3 / 12" gives 3, and requires that more medals
        // are unlocked after the goal was saved.
        assertTrue("$before → $after", after.removePrefix("已解锁 ").substringBefore(" /").toInt() > before.removePrefix("已解锁 ").substringBefore(" /").toInt())
        // The total after the slash must equal the number of medals defined.
        assertTrue(after.endsWith("/ ${Medals.ALL.size}"))
    }

    /** 弹层的「保存」落在浮动标签栏下面：这里只看保存后的提示，按它的点击动作。 */
    private fun save() {
        // onNode throws unless exactly one node has the text "保存" and a click action.
        compose.onNode(hasText("保存") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    @Test
    fun maintenanceAndInsuranceShowTheirHeadline() {
        launch("记录", "保险")
        save()
        // Saving with the defaults stores an insurance record; the headline is then computed from
        // it and both of its lines must be on screen.
        Shell.until(compose) { stored().insurance != null }
        val ih = insuranceHeadline(stored().insurance!!)
        shows(ih.subtitle)
        shows(ih.value)

        tap("保养")
        // Backdating the last service to 11 months ago must give a headline counted in days and
        // flagged as soon due.
        val last = JournalDates.today().minusMonths(11)
        retype(JournalDates.dayKey(JournalDates.today()), JournalDates.dayKey(last))
        save()
        Shell.until(compose) { stored().maintenance != null }
        val mh = maintenanceHeadline(stored().maintenance!!, CloudStub.car.odometer)
        shows(mh.subtitle)
        shows(mh.value)
        assertEquals("天", mh.unit)
        assertTrue(mh.soon)
    }

    @Test
    fun exportThenImportRestoresTheData() {
        // Seeds the store before launch so the export has one cost and one check-in to write.
        JournalStore(app).save(CloudStub.VIN, saved)
        val first = launch("我的", "设置")
        val file = Uri.parse("content://documents/journal.json")
        val written = ByteArrayOutputStream()
        // Whatever the app writes to this uri is captured in memory.
        shadowOf(app.contentResolver).registerOutputStream(file, written)
        tap("导出数据")
        picked(first.get(), file)
        Shell.until(compose) { ShadowToast.getTextOfLatestToast()?.startsWith("零记数据已导出") == true }

        // 换一次启动：本机的零记没了，从导出的文件导回来
        first.pause().stop().destroy()
        // Deletes the app's journal directory, so the second launch has no local journal and can
        // only get the data back from the file.
        File(app.filesDir, "journal").deleteRecursively()
        // The second activity is set up without calling Shell.logIn before the 我的 tab is tapped.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        tap("我的")
        tap("设置")
        // The bytes captured by the export become the content the picker hands back.
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(written.toByteArray()))
        tap("导入数据")
        picked(second.get(), file)
        shows("导入零记数据")
        tap("导入")
        // 合并完才落盘并弹出结果
        Shell.until(compose) { JournalStore(app).load(CloudStub.VIN).let { it.costs == saved.costs && it.checkins == saved.checkins } }
    }

    @Test
    fun autoBackupWritesItsFile() {
        // Registers MediaDownloads under the "media" authority, so MediaStore inserts reach it.
        val media = Robolectric.setupContentProvider(MediaDownloads::class.java, "media")
        val written = ByteArrayOutputStream()
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The provider's first insert returns the Downloads uri with "0" appended, so the backup's
        // bytes are captured at this uri.
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(downloads, "0"), written)
        JournalStore(app).save(CloudStub.VIN, saved)
        // Before the page opens, a backup is due.
        assertTrue(JournalAutoBackup.isDue(app))
        // 打开零记页即首次加载：到期就在后台写当天的备份
        launch("记录")
        // The backup runs in the background, so wait until its file name is recorded.
        Shell.until(compose) { JournalAutoBackup.lastName(app) != null }
        assertTrue(JournalAutoBackup.lastName(app)!!.startsWith("图个吉利零记-自动备份-"))
        // Exactly one file was inserted, under the name the backup recorded.
        assertEquals(JournalAutoBackup.lastName(app), media.names.single())
        assertNull(JournalAutoBackup.lastError(app))
        assertFalse(JournalAutoBackup.isDue(app))
        // Decoding the written JSON must give a single vehicle whose cost total is the seeded 45.0
        // toll.
        assertEquals(45.0, JournalBackup.decode(written.toString("UTF-8")).getOrThrow().vehicles.single().data.costTotal, 0.001)
    }

    @Test
    fun recoveryOffersTheSavedSnapshot() {
        // 前一天的数据在次日第一次保存时滚进日快照；次日那次保存把账单弄丢了
        var now = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        // The store takes its clock as a lambda; the first save is stamped one day before now.
        JournalStore(app) { now }.save(CloudStub.VIN, saved)
        now += 24L * 60 * 60 * 1000
        // Moving the clock forward a day and saving with no costs leaves the live data without the
        // bill while the snapshot keeps it.
        JournalStore(app) { now }.save(CloudStub.VIN, saved.copy(costs = emptyList()))
        launch("我的", "设置", "找回历史数据")
        shows("合并到当前车辆")
        // Picks the daily snapshot whose summary shows one cost and one check-in, the same counts
        // as the seeded data.
        compose.onNode(hasText("日快照 ", substring = true) and hasText("记账 1 笔 · 打卡 1 城", substring = true) and hasClickAction())
            .performClick()
        tap("合并到当前车辆")
        // After the merge, the stored costs equal the seeded ones again.
        Shell.until(compose) { stored().costs == saved.costs }
        shows("已合并：记账 1 笔 · 打卡 1 城")
    }

    /** 麦克风录到的这一段里带着说出的 [said]。 */
    private fun speaks(said: String) {
        // Starts the speech stub, stores its keys as the app's speech credentials, and grants
        // microphone permission, since recording needs all three.
        SpeechStub.start()
        AppRuntime(app).setBaiduAsrKeys(SpeechStub.API_KEY, SpeechStub.SECRET_KEY)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var first = true
        // Every read fills the requested span with zeros; only the first read also carries the
        // UTF-8 bytes of [said] at its start, so later reads are silence.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                if (first) said.toByteArray().copyInto(audioData, offsetInBytes)
                first = false
                return sizeInBytes
            }
        })
    }

    /**
     * 打开记录页，按住悬浮球直到 [heard]，再松手；返回球的位置。
     * 悬浮球在提示条下方 10dp、与它右对齐的 84dp 方块里，按它露出来的上沿。
     */
    private fun holdOrb(heard: () -> Boolean): Offset {
        launch("记录")
        // The hint bar is the first node whose text is one of QuickLog.HINTS; first() throws if
        // none is on screen.
        val hint = compose.onAllNodes(SemanticsMatcher("提示条") { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text in QuickLog.HINTS } == true })
            .fetchSemanticsNodes().first().boundsInRoot
        val px = compose.density.density
        // At xhdpi the density is 2.0, so the press lands 28 dp (56 px) left of the hint's right
        // edge and 29 dp (58 px) below its bottom.
        val orb = Offset(hint.right + (14 - 42) * px, hint.bottom + (7 + 10 + 12) * px)
        compose.onRoot().performTouchInput { down(orb) }
        // 识别在后台线程跑完后回到主线程
        Shell.until(compose, heard)
        // The finger is lifted only after [heard] holds, so the whole recording is taken while the
        // press is down.
        compose.onRoot().performTouchInput { up() }
        return orb
    }

    @Test
    fun voiceEntryThroughTheSpeechServiceLandsAsCost() {
        speaks("加油 300")
        // The hold ends once the recognised phrase has been stored as a cost.
        holdOrb { stored().costs.isNotEmpty() }

        val cost = stored().costs.single()
        assertEquals(CostCategory.FUEL, cost.category)
        assertEquals(300.0, cost.amount, 0.001)
        shows("¥300")
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun anUnheardLineFillsTheSheetOnlyOnce() {
        speaks("嗯嗯")
        // 没认出可记的内容：面板打开，说的话留在输入框里
        val orb = holdOrb { compose.onAllNodes(hasSetTextAction() and hasText("嗯嗯")).fetchSemanticsNodes().isNotEmpty() }
        // The source is cleared before the next press, so the second open starts with no audio.
        ShadowAudioRecord.clearSource()
        tap("取消")
        // A plain click on the orb reopens the entry sheet rather than starting a recording.
        compose.onRoot().performTouchInput { click(orb) }
        shows("记一句")
        // The sheet must open with an empty field, so the unrecognised phrase is filled in only
        // the first time.
        assertEquals("", compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
    }
}

/** 系统「下载」媒体库：insert 记下文件名并给出一个 uri（写入流由测试登记）。 */
class MediaDownloads : ContentProvider() {
    /**
     * Display names in insert order; the position of a name in this list is the id used in the
     * returned uri.
     */
    val names = mutableListOf<String>()
    override fun onCreate() = true
    /**
     * The `!!` throws if an insert arrives without values.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        names += values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        // The first insert returns "<uri>/0", the second "<uri>/1", and so on.
        return Uri.withAppendedPath(uri, (names.size - 1).toString())
    }
    /**
     * Queries, deletes, updates and type lookups do nothing here.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}
