package com.garvibex.app.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import com.garvibex.app.OldAuth
import com.garvibex.app.Session
import com.garvibex.stubs.BleCar
import com.garvibex.stubs.KeystoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun paired(runtime: BleKeyRuntime = BleKeyRuntime.get(app), key: BleKeyCertificate = certificate): BleKeyRuntime {
        runtime.attachSession(session)
        runtime.controller.scan()
        idle()
        runtime.connectManually(runtime.connection.value.devices.single(), key, session)
        idle()
        return runtime
    }

    @Test
    fun lockAndUnlockSendTheirFramesAndTheReplyIsShown() {
        val runtime = paired()
        assertEquals(BleConnectionPhase.READY, runtime.connection.value.phase)
        assertEquals("车辆已上锁", runtime.connection.value.detailMessage)

        runtime.applyConfiguration(BlePassiveConfiguration(enabled = true))
        idle()
        assertFalse(runtime.managedKey.value!!.pending)
        assertArrayEquals(byteArrayOf(0b0111, -70, -85), car.configuration)

        car.rssi = -50
        idle(2)
        assertArrayEquals(byteArrayOf(1), car.frames.last().second)
        assertFalse(car.locked)
        assertEquals("已自动解锁", runtime.connection.value.detailMessage)

        car.rssi = -95
        idle(2)
        assertArrayEquals(byteArrayOf(2), car.frames.last().second)
        assertTrue(car.locked)
        assertEquals("已自动落锁", runtime.connection.value.detailMessage)
    }

    @Test
    fun aKeyTheCarDoesNotKnowFails() {
        val runtime = paired(key = certificate.copy(passwordCard = Base64.getEncoder().encodeToString(ByteArray(32))))
        assertEquals(BleConnectionPhase.FAILED, runtime.connection.value.phase)
        assertEquals(null, runtime.managedKey.value)
    }

    @Test
    fun calibrationIsSavedAndDecidesWhenToUnlock() {
        val runtime = paired()
        val near = BleCalibration(unlockRssi = -60, lockRssi = -75)
        runtime.applyConfiguration(BlePassiveConfiguration(enabled = true, calibration = near))
        idle()
        assertEquals(near, runtime.managedKey.value!!.desired.calibration)
        assertArrayEquals(byteArrayOf(0b0111, -60, -75), car.configuration)

        car.rssi = -65 // 默认校准下会解锁，近距离档不会
        idle(2)
        assertTrue(car.locked)
        car.rssi = -58
        idle(2)
        assertFalse(car.locked)
    }

    @Test
    fun theKeysProfileSurvivesARestartEncrypted() {
        val runtime = paired()
        runtime.applyConfiguration(BlePassiveConfiguration(enabled = true, autoLock = false))
        idle()
        val restarted = BleKeyRuntime(app, EncryptedProfileStorage(app), AndroidBleCloudGateway)
        restarted.attachSession(session)
        assertEquals(runtime.managedKey.value, restarted.managedKey.value)
        assertFalse(restarted.managedKey.value!!.desired.autoLock)

        val raw = app.getSharedPreferences("leap_ble_profiles", Context.MODE_PRIVATE).all.values.single() as String
        assertTrue(raw.startsWith("enc:v1:"))
        assertFalse(raw.contains(certificate.vin) || raw.contains(certificate.passwordCard))
    }
}
