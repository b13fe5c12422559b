package com.garvibex.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.mutableStateOf
import com.garvibex.app.geely.RecorderClient
import com.garvibex.app.geely.RecorderClip
import com.garvibex.app.geely.RecorderWifi
import com.garvibex.app.ui.RecorderScanAction
import com.garvibex.stubs.DashcamDevice
import com.garvibex.stubs.StubHost
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

/** The dash-cam jobs against the stand-in recorder at `garvibex.host`. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DashcamTest {
    @get:Rule val sd = TemporaryFolder()
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var device: DashcamDevice

    @Before
    fun setUp() {
        StubHost.use()
        File(sd.root, "Normal").mkdirs(); File(sd.root, "Event").mkdirs()
        File(sd.root, "Normal/20240301_081500.mp4").writeBytes(ByteArray(3000))
        File(sd.root, "Normal/20240301_082500.mp4").writeBytes(ByteArray(2000))
        File(sd.root, "Event/20240301_083000.mp4").writeBytes(ByteArray(1000))
        device = DashcamDevice(sd.root).install()
    }

    @After
    fun tearDown() { RecorderWifi.release(app); System.clearProperty("garvibex.host") }

    /** Joins the recorder's hotspot by name; the system's confirmation is played by handing over a Wi-Fi network. */
    private fun joinRecorderWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        var done: Boolean? = null
        RecorderWifi.connect(app, "GEELY_DVR", onEvent = {}) { ok, _ -> done = ok }
        val net = cm.allNetworks.first()
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
        assertEquals(true, done)
        assertEquals(net, RecorderWifi.network)
    }

    /** Runs [job] on its own thread while the device clock moves on, as it does on a phone. */
    private fun <T> withTime(job: () -> T): T {
        var out: Result<T>? = null
        val t = Thread { out = runCatching(job) }.apply { start() }
        while (t.isAlive) { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); Thread.sleep(20) }
        return out!!.getOrThrow()
    }

    private fun scan(): Pair<String, List<RecorderClip>> {
        val busy = mutableStateOf(false); val status = mutableStateOf(""); val clips = mutableStateOf<List<RecorderClip>>(emptyList())
        withTime { runBlocking { RecorderScanAction(busy, status, app, clips)() } }
        assertFalse(busy.value)
        return status.value to clips.value
    }

    private fun foundClient() = RecorderClient(app).also { c ->
        joinRecorderWifi()
        assertEquals(StubHost.base, withTime { c.discover() }?.baseUrl)
    }

    @Test
    fun scanFindsTheRecorderAtTheSetAddressAndListsItsClips() {
        joinRecorderWifi()
        val (status, clips) = scan()
        assertEquals("找到 3 段录像（联咏 方案）", status)
        assertEquals(listOf("20240301_082500.mp4", "20240301_081500.mp4", "20240301_083000.mp4"), clips.map { it.name })
        assertEquals(listOf(false, false, true), clips.map { it.emergency })
    }

    @Test
    fun withoutAWifiNetworkTheScanSaysNotFound() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)!!).clearAllNetworks()
        assertEquals("没找到记录仪：确认已连上记录仪热点后再试" to emptyList<RecorderClip>(), scan())
    }

    @Test
    fun micOffReachesTheRecorder() {
        val c = foundClient()
        assertTrue(withTime { c.setMic(false) })
        assertEquals("OFF", device.props["Camera.Menu.SoundRecord"])
    }

    @Test
    fun formatEmptiesTheRecorderCard() {
        val c = foundClient()
        assertTrue(withTime { c.formatCard() })
        assertEquals(emptyList<File>(), sd.root.walk().filter { it.isFile }.toList())
        assertEquals(emptyList<RecorderClip>(), withTime { c.listAll() })
    }
}
