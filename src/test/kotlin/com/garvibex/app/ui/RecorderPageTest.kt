package com.garvibex.app.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garvibex.app.signIn
import com.garvibex.app.geely.DvrLibrary
import com.garvibex.app.geely.SavedClip
import com.garvibex.stubs.CloudStub
import com.garvibex.stubs.DashcamDevice
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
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

/** The recorder page as the app reaches it (我的 → 行车记录仪), against the stand-in recorder at `garvibex.host`. */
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
        File(sd.root, "Normal/20240301_081500.mp4").writeBytes(ByteArray(3000))
        File(sd.root, "Event/20240301_083000.mp4").writeBytes(ByteArray(1000))
        DashcamDevice(sd.root).install()
    }

    /** Logged in, the 我的 tab's ProfileScreen opens the page from its 行车记录仪 row, as MainScreen routes it. */
    private fun openRecorderPage() {
        val runtime = AppRuntime(app)
        signIn(runtime)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            var page by remember { mutableStateOf<SettingsPage?>(null) }
            ProvideAppColors(false) {
                if (page == SettingsPage.RECORDER) RecorderScreen(onBack = { page = null })
                else ProfileScreen(runtime, onLogout = {}) { page = it }
            }
        }
        compose.onNodeWithText("行车记录仪").performScrollTo().performClick()
        compose.onNodeWithText("连车机热点").assertExists()
    }

    /** The person has joined the recorder's hotspot: the phone's network is a Wi-Fi one. */
    private fun onRecorderWifi() = shadowOf(cm).setNetworkCapabilities(cm.allNetworks.first(),
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })

    /** Waits for [text] while the device clock moves on, as on a phone (the search times itself by it). */
    private fun waitFor(text: String) {
        val until = System.currentTimeMillis() + 120_000
        while (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < until) { "no \"$text\" on the page" }
            ShadowSystemClock.advanceBy(Duration.ofMillis(100)); Thread.sleep(20)
        }
    }

    @Test
    fun searchFindsTheRecorderAtTheSetAddressAndListsItsClips() {
        openRecorderPage()
        onRecorderWifi()
        compose.onNodeWithText("查找并读取列表").performClick()
        waitFor("读到 2 段录像")
        compose.onNodeWithText("20240301_081500.mp4").assertExists()
        compose.onNodeWithText("20240301_083000.mp4").assertExists()
        assertEquals(1, compose.onAllNodesWithText("· 紧急", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun withoutAWifiNetworkTheSearchSaysNotFound() {
        openRecorderPage()
        shadowOf(cm).clearAllNetworks()
        compose.onNodeWithText("查找并读取列表").performClick()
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
