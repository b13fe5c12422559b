package com.garvibex.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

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
        File(sd.root, "Normal/20240301_081500.mp4").writeBytes(ByteArray(3000) { it.toByte() })
        File(sd.root, "Normal/20240301_082500.mp4").writeBytes(ByteArray(2000))
        File(sd.root, "Event/20240301_083000.mp4").writeBytes(ByteArray(1000))
        device = DashcamDevice(sd.root).install()
        joinRecorderWifi()
    }

    @After
    fun tearDown() { RecorderWifi.release(app); System.clearProperty("garvibex.host") }

    /** Joins the recorder's hotspot by name; the system's confirmation is played by handing the network over. */
    private fun joinRecorderWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        var done: Pair<Boolean, String>? = null
        RecorderWifi.connect(app, "GEELY_DVR", onEvent = {}) { ok, msg -> done = ok to msg }
        val net = cm.allNetworks.first()
        shadowOf(cm).setNetworkCapabilities(net, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
        assertEquals(true, done?.first)
    }

    /** Runs [job] on its own thread while the device clock moves on, as it would on a phone. */
    private fun <T> withTime(job: () -> T): T {
        var out: Result<T>? = null
        val t = Thread { out = runCatching(job) }.apply { start() }
        while (t.isAlive) { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); Thread.sleep(20) }
        return out!!.getOrThrow()
    }

    @Test
    fun scanFindsTheRecorderAtTheSetAddressAndListsItsClips() {
        val busy = mutableStateOf(false); val status = mutableStateOf(""); val clips = mutableStateOf<List<RecorderClip>>(emptyList())
        withTime { runBlocking { RecorderScanAction(busy, status, app, clips)() } }
        println(status.value); println(clips.value)
        assertEquals("找到 3 段录像（联咏 方案）", status.value)
    }

    @Test
    fun explore() {
        val c = RecorderClient(app)
        println(withTime { c.discover() })
        println(c.baseUrl)
        println(runCatching { c.status() })
        println(withTime { c.setMic(false) }); println(device.props)
        println(withTime { c.setMic(true) }); println(device.props)
        println(runCatching { c.download("/SD/Normal/20240301_081500.mp4", File(sd.root, "x"), { _, _ -> }) })
        println(withTime { c.formatCard() }); println(sd.root.walk().toList())
        var r: Any? = null
        RecorderWifi.searchByPattern(app, onEvent = {}) { ok, m -> r = ok to m }; println(r)
        c.traceLines().forEach { println(it) }
    }
}
