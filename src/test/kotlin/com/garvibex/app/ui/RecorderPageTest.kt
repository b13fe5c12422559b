package com.garvibex.app.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.garvibex.app.MainActivity
import com.garvibex.app.Shell
import com.garvibex.app.geely.DvrLibrary
import com.garvibex.app.geely.SavedClip
import com.garvibex.stubs.CloudStub
import com.garvibex.stubs.DashcamDevice
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

/** The recorder page as a person reaches it (MainActivity, login, 我的 → 行车记录仪), against the stand-in recorder at `garvibex.host`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RecorderPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val sd = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun recorder() {
        CloudStub.start()
        File(sd.root, "Normal").mkdirs(); File(sd.root, "Event").mkdirs()
        // last written a few minutes after the start the names carry; the event clip is the newer one
        clip("Normal/20240301_081500.mp4", 3, "2024/03/01 08:18:00")
        clip("Event/20240301_083000.mp4", 1, "2024/03/01 08:31:00")
        DashcamDevice(sd.root).install()
    }

    /** A clip of [mb] MB on the recorder's card, last written at [time]. */
    private fun clip(path: String, mb: Int, time: String) = File(sd.root, path).run {
        writeBytes(ByteArray(mb shl 20)); setLastModified(SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(time)!!.time)
    }

    private fun openRecorderPage() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Shell.logIn(compose)
        Shell.tab(compose, "我的")
        Shell.tap(compose, hasText("行车记录仪"))
        waitFor("连车机热点")
    }

    /** The person has joined the recorder's hotspot: the phone's network is a Wi-Fi one. */
    private fun onRecorderWifi() = shadowOf(cm).setNetworkCapabilities(cm.allNetworks.first(),
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })

    /** Waits for [text] while the device clock moves on, as on a phone (the search times itself by it). */
    private fun waitFor(text: String) = Shell.until(compose) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(100)); Thread.sleep(20)
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The recorder card's rows in page order, each clip's name with its time and size. */
    private fun assertRows(vararg rows: String) = Shell.texts(compose).let { assertTrue(it, it.contains(rows.joinToString(" | "))) }

    @Test
    fun searchListsEachClipsTimeAndSizeNewestFirst() {
        openRecorderPage()
        onRecorderWifi()
        Shell.tap(compose, hasText("查找并读取列表"))
        waitFor("读到 2 段录像")
        assertRows("20240301_083000.mp4", "03-01 08:31 · 1 MB · 紧急", "20240301_081500.mp4", "03-01 08:18 · 3 MB")

        // a clip recorded since: the next search lists it first, with its own size
        clip("Normal/20240301_084500.mp4", 2, "2024/03/01 08:48:00")
        Shell.tap(compose, hasText("查找并读取列表"))
        waitFor("读到 3 段录像")
        assertRows("20240301_084500.mp4", "03-01 08:48 · 2 MB", "20240301_083000.mp4", "03-01 08:31 · 1 MB · 紧急",
            "20240301_081500.mp4", "03-01 08:18 · 3 MB")
    }

    @Test
    fun withoutAWifiNetworkTheSearchSaysNotFound() {
        openRecorderPage()
        shadowOf(cm).clearAllNetworks()
        Shell.tap(compose, hasText("查找并读取列表"))
        waitFor("未发现记录仪。确认已连上车机热点后重试。")
        compose.onNodeWithText("还没有读到录像列表。").assertExists()
    }

    @Test
    fun aClipInTheLibraryIsListedOnThePage() {
        val lib = DvrLibrary(app)
        val f = lib.targetFileFor("20240301_081500.mp4", 0L).apply { writeBytes(ByteArray(3 * 1024 * 1024)) }
        lib.add(SavedClip(f.name, f.name, f.length(), 0L, false, System.currentTimeMillis()))
        openRecorderPage()
        waitFor("20240301_081500.mp4")
        compose.onNodeWithText("占用空间").assertExists()
        assertEquals(2, compose.onAllNodesWithText("3 MB", substring = true).fetchSemanticsNodes().size)
    }
}
