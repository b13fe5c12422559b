/*
 * Pairs BleKeyRuntime with a BleCar built from a certificate and checks that a key with a
 * different password card ends in FAILED with no managed key. setUp installs the keystore
 * handling, grants the scan and connect permissions, enables the default adapter and installs the
 * car on it. paired() attaches a session and scans, letting the main looper run. It then connects
 * to the single device found with the given key and lets the looper run again, so the phase is
 * final when it returns.
 */
package com.garvibex.app.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.garvibex.app.OldAuth
import com.garvibex.app.Session
import com.garvibex.stubs.BleCar
import com.garvibex.stubs.KeystoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleKeyRuntimeTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val certificate = BleKeyCertificate(
        ecdhPublicKey = "BPub", keyType = 1,
        passwordCard = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() }),
        plainText = "plain", signResult = "sig", vin = "LB37TESTVIN000001",
    )
    /**
     * The session selects the same VIN as the certificate, so the only mismatch in the failing
     * test is the password card.
     */
    private val session = Session("device", oldAuth = OldAuth("acc", "t", "r", "3600", 0), selectedVin = certificate.vin)
    private lateinit var car: BleCar

    @Before
    fun setUp() {
        KeystoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        car = BleCar(certificate).also { it.install(adapter) }
    }

    /**
     * idleFor runs main-looper tasks due within the given seconds; with the default of 0 only
     * tasks due now run.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun paired(runtime: BleKeyRuntime = BleKeyRuntime.get(app), key: BleKeyCertificate = certificate): BleKeyRuntime {
        runtime.attachSession(session)
        runtime.controller.scan()
        idle()
        // single() fails the test unless the scan found exactly one device.
        runtime.connectManually(runtime.connection.value.devices.single(), key, session)
        idle()
        return runtime
    }

    @Test
    fun aKeyTheCarDoesNotKnowFails() {
        val runtime = paired(key = certificate.copy(passwordCard = Base64.getEncoder().encodeToString(ByteArray(32))))
        assertEquals(BleConnectionPhase.FAILED, runtime.connection.value.phase)
        assertEquals(null, runtime.managedKey.value)
    }
}
