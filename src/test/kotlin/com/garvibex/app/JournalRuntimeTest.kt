package com.garvibex.app

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.garvibex.app.journal.CarGoal
import com.garvibex.app.journal.CityCheckin
import com.garvibex.app.journal.CostEntry
import com.garvibex.app.journal.CityCatalog
import com.garvibex.app.journal.CostCategory
import com.garvibex.app.journal.CostParser
import com.garvibex.app.journal.CostRange
import com.garvibex.app.journal.CostStats
import com.garvibex.app.journal.GoalProgress
import com.garvibex.app.journal.JournalAutoBackup
import com.garvibex.app.journal.JournalBackup
import com.garvibex.app.journal.JournalData
import com.garvibex.app.journal.JournalDates
import com.garvibex.app.journal.JournalRuntime
import com.garvibex.app.journal.JournalSource
import com.garvibex.app.journal.JournalStore
import com.garvibex.app.journal.MedalStats
import com.garvibex.app.journal.Medals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JournalRuntimeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun runtime(vin: String? = "LVIN0001") = JournalRuntime(app) { vin }

    @Test
    fun costTypedAndParsedShowInStats() {
        val journal = runtime()
        journal.addCost(CostCategory.CHARGE, 50.0, JournalDates.todayStart())
        val parsed = CostParser.parse("加油 300")!!
        journal.addCost(parsed.category, parsed.amount, parsed.date, parsed.note)

        val summary = CostStats.of(journal.data.value, null)
        assertEquals(2, summary.entryCount)
        assertEquals(350.0, summary.amountOf(CostRange.DAY), 0.001)
        assertEquals(listOf(CostCategory.FUEL to 300.0, CostCategory.CHARGE to 50.0), summary.byCategory)
    }

    @Test
    fun emptyAmountIsRefused() {
        val journal = runtime()
        assertNull(journal.addCost(CostCategory.WASH, "".toDoubleOrNull() ?: 0.0, JournalDates.todayStart()))
        assertNull(CostParser.parse("洗车"))
        assertTrue(journal.data.value.costs.isEmpty())
    }

    @Test
    fun wishThenCheckinMovesTheCity() {
        val journal = runtime()
        val hz = CityCatalog.findInText("今天点亮了杭州")!!
        assertTrue(journal.addWish(hz))
        assertEquals(listOf(hz.id), journal.data.value.wishes.map { it.id })
        assertTrue(journal.checkin(hz))
        assertFalse(journal.checkin(hz))
        assertFalse(journal.addWish(hz))
        val data = journal.data.value
        assertEquals(1, data.cityCount)
        assertEquals(1, data.provinceCount)
        assertTrue(data.wishes.isEmpty())
    }

    @Test
    fun goalProgressAndMedalsFollowTheData() {
        val journal = runtime()
        journal.setGoal(CarGoal(1, 0.0, JournalDates.startOfDay(JournalDates.today().minusDays(29))))
        val progress = GoalProgress.of(journal.data.value.goal!!)
        assertEquals(30, progress.daysOwned)
        assertEquals(335, progress.remainingDays)

        val before = Medals.unlockedIds(MedalStats.of(journal.data.value, 30, progress.fraction, null))
        assertTrue("day_30" in before)
        assertFalse("cat_charge" in before)
        journal.addCost(CostCategory.CHARGE, 20.0, JournalDates.todayStart())
        val after = Medals.unlockedIds(MedalStats.of(journal.data.value, 30, progress.fraction, null))
        assertEquals(before + "cat_charge" + "cost_1", after)
    }

    @Test
    fun exportThenImportRestoresTheData() {
        val hz = CityCatalog.of("浙江", "杭州")!!
        val data = JournalData(
            costs = listOf(CostEntry("c1", JournalDates.todayStart(), CostCategory.TOLL, 45.0, "高速")),
            checkins = listOf(CityCheckin(hz.id, hz.name, hz.province, JournalDates.todayStart())),
        )
        JournalStore(app).save("LVIN0001", data)
        val json = runtime().exportBackup("1.1.33")

        File(app.filesDir, "journal").deleteRecursively()
        val fresh = runtime()
        assertTrue(fresh.ensureLoaded().isEmpty)
        val summary = fresh.importBackup(JournalBackup.decode(json).getOrThrow())
        assertEquals(1, summary.newCosts)
        assertEquals(1, summary.newCheckins)
        assertEquals(data, fresh.data.value)
        assertEquals(data, JournalStore(app).load("LVIN0001"))
    }

    @Test
    fun autoBackupWritesItsFile() {
        val media = Robolectric.setupContentProvider(MediaDownloads::class.java, "media")
        val written = ByteArrayOutputStream()
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(downloads, "0"), written)
        JournalStore(app).save("LVIN0001", JournalData(costs = listOf(CostEntry("p1", JournalDates.todayStart(), CostCategory.PARKING, 10.0))))
        assertTrue(JournalAutoBackup.isDue(app))
        // 首次加载时在后台巡检一次：到期就写当天的备份
        runtime().ensureLoaded()
        val deadline = System.currentTimeMillis() + 10_000
        while (JournalAutoBackup.lastName(app) == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(JournalAutoBackup.lastName(app)!!.startsWith("图个吉利零记-自动备份-"))
        assertFalse(JournalAutoBackup.isDue(app))
        assertNull(JournalAutoBackup.lastError(app))
        assertEquals(JournalAutoBackup.lastName(app), media.names.single())
        assertEquals(10.0, JournalBackup.decode(written.toString("UTF-8")).getOrThrow().vehicles.single().data.costTotal, 0.001)
    }

    @Test
    fun recoveryOffersTheSavedSnapshot() {
        val day = 24L * 60 * 60 * 1000
        var now = 1_700_000_000_000L
        val data = JournalData(costs = listOf(CostEntry("a1", now, CostCategory.FUEL, 200.0)))
        JournalStore(app) { now }.save("LVIN0001", data)
        now += day
        JournalStore(app) { now }.save("LVIN0001", data.copy(costs = emptyList(), ownershipDays = 3))
        // 主文件与上一版都坏掉：读回退到日快照，找回列表里有它
        val dir = File(app.filesDir, "journal")
        File(dir, "journal.json").writeText("{")
        File(dir, "journal.json.bak").writeText("{")
        val store = JournalStore(app) { now }
        assertEquals(data, store.load("LVIN0001"))
        assertEquals(JournalStore.Source.SNAPSHOT, store.status().source)
        val snap = store.sources().single { it.kind == JournalSource.Kind.SNAPSHOT }
        assertEquals(data, snap.data)
        assertTrue(snap.label.startsWith("日快照 "))
    }

    @Test
    fun emptyCarTakesOverTheOnlyOtherCarsData() {
        val data = JournalData(costs = listOf(CostEntry("w1", JournalDates.todayStart(), CostCategory.WASH, 30.0)))
        JournalStore(app).save("LVIN0001", data)
        val other = runtime("LVIN0002")
        assertEquals(data, other.ensureLoaded())
        val note = other.recovery.value!!
        assertEquals("LVIN0001", note.fromKey)
        assertEquals(1, note.costs)
        assertTrue(note.auto)
        assertEquals(data, JournalStore(app).load("LVIN0002"))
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
