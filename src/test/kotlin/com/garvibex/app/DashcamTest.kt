/*
 * Tests RecorderClient against a DashcamDevice that serves a temporary folder as its card. setUp
 * fills the card with three clips. foundClient joins the recorder Wi-Fi through shadowed
 * ConnectivityManager callbacks and discovers the device. withTime runs each blocking client call
 * on a thread while the shadow clock advances. tearDown releases RecorderWifi and clears the host
 * property.
 */
package com.garvibex.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.garvibex.app.geely.DvrLibrary
import com.garvibex.app.geely.RecorderClient
import com.garvibex.app.geely.RecorderClip
import com.garvibex.app.geely.RecorderWifi
import com.garvibex.app.geely.SavedClip
import com.garvibex.stubs.DashcamDevice
import com.garvibex.stubs.StubHost
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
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

/** The recorder client's jobs the recorder page does not offer (mic, format, status, download), against the stand-in at `garvibex.host`. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DashcamTest {
    /**
     * A fresh folder per test acts as the recorder's card.
     */
    @get:Rule val sd = TemporaryFolder()
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var device: DashcamDevice

    @Before
    fun setUp() {
        StubHost.use()
        File(sd.root, "Normal").mkdirs(); File(sd.root, "Event").mkdirs()
        // Three clips of 3000, 2000 and 1000 bytes, two under Normal and one under Event, with
        // date-time file names.
        File(sd.root, "Normal/20240301_081500.mp4").writeBytes(ByteArray(3000))
        File(sd.root, "Normal/20240301_082500.mp4").writeBytes(ByteArray(2000))
        File(sd.root, "Event/20240301_083000.mp4").writeBytes(ByteArray(1000))
        device = DashcamDevice(sd.root).install()
    }

    @After
    fun tearDown() { RecorderWifi.release(app); System.clearProperty("garvibex.host") }

    /** Joins the recorder's hotspot by name; the system's confirmation is played by handing over a Wi-Fi network. */
    private fun joinRecorderWifi() {
        // connect reports its outcome through the last callback, captured in done; null would mean
        // it never answered.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        var done: Boolean? = null
        RecorderWifi.connect(app, "GEELY_DVR", onEvent = {}) { ok, _ -> done = ok }
        // The first network the shadow knows is given Wi-Fi transport, then every registered
        // callback is told it is available.
        val net = cm.allNetworks.first()
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
        // connect must have answered true, and RecorderWifi.network must be that same network.
        assertEquals(true, done)
        assertEquals(net, RecorderWifi.network)
    }

    /** Runs [job] on its own thread while the device clock moves on, as it does on a phone. */
    private fun <T> withTime(job: () -> T): T {
        var out: Result<T>? = null
        val t = Thread { out = runCatching(job) }.apply { start() }
        // Each 20 ms of real sleep moves the shadow clock 100 ms, so the job's clock-based waits
        // and timeouts can run out. An exception from the job is rethrown here by getOrThrow.
        while (t.isAlive) { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); Thread.sleep(20) }
        return out!!.getOrThrow()
    }

    private fun foundClient() = RecorderClient(app).also { c ->
        joinRecorderWifi()
        // Discovery must find the device at StubHost.base before any test uses the client.
        assertEquals(StubHost.base, withTime { c.discover() }?.baseUrl)
    }

    @Test
    fun micOffReachesTheRecorderMicOnSendsNoValue() {
        val c = foundClient()
        assertTrue(withTime { c.setMic(false) })
        // The client's change shows up in the device's props map.
        assertEquals("OFF", device.props["Camera.Menu.SoundRecord"])
        // the on value is an emptied literal: the recorder refuses the empty value, the reply still counts as done
        assertTrue(withTime { c.setMic(true) })
        assertEquals("OFF", device.props["Camera.Menu.SoundRecord"])
    }

    @Test
    fun statusStopsAtTheEmptiedKeyValuePattern() {
        val c = foundClient()
        assertThrows(IndexOutOfBoundsException::class.java) { withTime { c.status() } }
    }

    @Test
    fun downloadStopsAtTheEmptiedPathEncoding() {
        val c = foundClient()
        // The first listed clip supplies the name and path for DvrLibrary's part file.
        val clip = withTime { c.listAll() }.first()
        val dest = DvrLibrary(app).partFileFor(clip.name, clip.path)
        assertThrows(IllegalArgumentException::class.java) { withTime { c.download(clip.path, dest) { _, _ -> } } }
        // After the failed download, no part file remains and the library lists nothing.
        assertFalse(dest.exists())
        assertEquals(emptyList<SavedClip>(), DvrLibrary(app).list())
    }

    @Test
    fun formatEmptiesTheRecorderCard() {
        val c = foundClient()
        assertTrue(withTime { c.formatCard() })
        // Formatting leaves no file anywhere under the card folder, and listing then returns
        // nothing.
        assertEquals(emptyList<File>(), sd.root.walk().filter { it.isFile }.toList())
        assertEquals(emptyList<RecorderClip>(), withTime { c.listAll() })
    }
}
