/*
 * Tests the journal layer on a Robolectric app. It covers JournalRuntime state, read through
 * data.value, after wishes, check-ins, odometer readings and server day merges. It also covers
 * JournalStore's fallback and cross-car takeover, and CostParser's reading of amounts and
 * categories.
 */
package com.garvibex.app

import android.app.Application
import com.garvibex.app.journal.CostEntry
import com.garvibex.app.journal.CityCatalog
import com.garvibex.app.journal.CostCategory
import com.garvibex.app.journal.CostParser
import com.garvibex.app.journal.JournalData
import com.garvibex.app.journal.JournalDates
import com.garvibex.app.journal.JournalRuntime
import com.garvibex.app.journal.JournalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JournalRuntimeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The VIN is supplied by a lambda, fixed per runtime; it is LVIN0001 unless given.
     */
    private fun runtime(vin: String? = "LVIN0001") = JournalRuntime(app) { vin }

    @Test
    fun wishThenCheckinMovesTheCity() {
        val journal = runtime()
        val hz = CityCatalog.findInText("今天点亮了杭州")!!
        assertTrue(journal.addWish(hz))
        assertEquals(listOf(hz.id), journal.data.value.wishes.map { it.id })
        assertTrue(journal.checkin(hz))
        // Each city checks in once, and a checked-in city cannot become a wish. The check-in also
        // removed it from wishes.
        assertFalse(journal.checkin(hz))
        assertFalse(journal.addWish(hz))
        val data = journal.data.value
        assertEquals(1, data.cityCount)
        assertEquals(1, data.provinceCount)
        assertTrue(data.wishes.isEmpty())
    }

    @Test
    fun brokenFilesFallBackToTheDailySnapshot() {
        // One day is 86,400,000 ms. Moving now forward by a day makes the second save land on a
        // new day for the store's clock lambda.
        val day = 24L * 60 * 60 * 1000
        var now = 1_700_000_000_000L
        val data = JournalData(costs = listOf(CostEntry("a1", now, CostCategory.FUEL, 200.0)))
        JournalStore(app) { now }.save("LVIN0001", data)
        now += day
        JournalStore(app) { now }.save("LVIN0001", data.copy(costs = emptyList(), ownershipDays = 3))
        // 主文件与上一版都坏掉：读回退到日快照
        val dir = File(app.filesDir, "journal")
        // A lone "{" cannot be parsed, so both the main file and its .bak fail to read.
        File(dir, "journal.json").writeText("{")
        File(dir, "journal.json.bak").writeText("{")
        val store = JournalStore(app) { now }
        // The expected value is the first day's data, not the later save.
        assertEquals(data, store.load("LVIN0001"))
        assertEquals(JournalStore.Source.SNAPSHOT, store.status().source)
    }

    @Test
    fun quickCostReadsThousandsAndFilesBareGradeNumbersLast() {
        val day = LocalDate.of(2026, 6, 20)
        // A comma followed by three digits is read as thousands, so 3,500 gives 3500, while 2,50
        // reads as 2.5.
        assertEquals(3500.0, CostParser.parse("保养 3,500元", day)!!.amount, 0.0)
        assertEquals(1200.0, CostParser.parse("保险 ¥1,200", day)!!.amount, 0.0)
        assertEquals(2.5, CostParser.parse("洗车 2,50元", day)!!.amount, 0.0)
        assertEquals(CostCategory.PARKING, CostParser.parse("停车 98元", day)!!.category)
        // Text holding both ETC and the fuel word is filed as FUEL.
        assertEquals(CostCategory.FUEL, CostParser.parse("ETC加油 300元", day)!!.category)
    }

    @Test
    fun odometerReadingsOfADayAddUpWithoutCountingTheServersDayTwice() {
        val journal = runtime()
        val today = JournalDates.dayKey(JournalDates.todayStart())
        fun km() = journal.data.value.dailyKm[today]!!
        journal.recordOdometer(1000.0)
        journal.recordOdometer(1010.0)
        journal.recordOdometer(1030.0)
        // Readings of 1000, 1010 and 1030 in one day give 30 km, the span from the first reading
        // to the last.
        assertEquals(30.0, km(), 0.01)
        journal.mergeRecentDays(listOf(DailyMileage(today, 45.0)))
        journal.recordOdometer(1045.0)
        // The server's 45 km for today is merged first. A reading of 1045, which is 45 km past the
        // day's first reading, then keeps the total at 45 instead of adding on top.
        assertEquals(45.0, km(), 0.01)
    }

    @Test
    fun emptyCarTakesOverTheOnlyOtherCarsData() {
        val data = JournalData(costs = listOf(CostEntry("w1", JournalDates.todayStart(), CostCategory.WASH, 30.0)))
        // Only LVIN0001 has data. The LVIN0002 runtime loads that data and records the source key,
        // the cost count and that the takeover was automatic. It also saves the data under
        // LVIN0002.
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
