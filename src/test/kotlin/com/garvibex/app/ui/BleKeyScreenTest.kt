/*
 * Exercises the Bluetooth key page through MainActivity with a BleCar on the default adapter. It
 * covers a missing permission and Bluetooth off, the pairing phases, automatic unlock and lock by
 * signal strength, calibration, and the saved profile after a restart. setUp saves a session for
 * CloudStub.VIN, records the certificate sync, then clears the session, so the page is reached
 * only after Shell.logIn in open(). The main looper is driven by hand. pair() runs one task at a
 * time to record every connection phase, and idle() also advances the compose clock so the screen
 * catches up.
 */
package com.garvibex.app.ui

import androidx.compose.ui.test.hasText
import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvibex.app.MainActivity
import com.garvibex.app.OldAuth
import com.garvibex.app.Session
import com.garvibex.app.SessionStore
import com.garvibex.app.Shell
import com.garvibex.app.bluetooth.BleCalibration
import com.garvibex.app.bluetooth.BleCertificateSync
import com.garvibex.app.bluetooth.BleConnectionPhase
import com.garvibex.app.bluetooth.BleKeyCertificate
import com.garvibex.app.bluetooth.BleKeyController
import com.garvibex.app.bluetooth.BleKeyRuntime
import com.garvibex.stubs.BleCar
import com.garvibex.stubs.CloudStub
import com.garvibex.stubs.KeystoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Base64

/** The Bluetooth key page as a person reaches it: MainActivity, login, 首页's 蓝牙钥匙. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BleKeyScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read asks for the default adapter again.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val certificate = BleKeyCertificate(
        ecdhPublicKey = "BPub", keyType = 1,
        passwordCard = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() }),
        plainText = "plain", signResult = "sig", vin = CloudStub.VIN,
    )
    /**
     * The car is built from the same certificate that setUp records as synced, so the pairing key
     * matches it.
     */
    private val car = BleCar(certificate)

    @Before
    fun setUp() {
        CloudStub.start()
        KeystoreStandIn.install()
        // Bluetooth LE support is declared before any activity starts.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // 这台手机此前为替身云的账号（u10001）和车同步过钥匙材料，之后退出了登录
        val store = SessionStore(app)
        val session = Session("device", oldAuth = OldAuth("u10001", "t", "r", "3600", 0), selectedVin = CloudStub.VIN)
        store.save(session)
        // The sync is recorded while the session is still stored; clear() comes only afterwards.
        store.completeBluetoothCertificateSync(BleCertificateSync(session), session, certificate)
        store.clear()
        car.install(adapter)
    }

    private fun open(): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        Shell.logIn(compose)
        openKeyPage()
        return main
    }

    private fun openKeyPage() {
        Shell.tap(compose, hasText("蓝牙钥匙"))
        // The page counts as open once its 无感解锁 text appears.
        Shell.until(compose) { has("无感解锁") }
    }

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun idle(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // Delayed looper tasks run first, then the compose clock steps 500 ms, and a final idle
        // runs whatever those frames posted.
        compose.mainClock.advanceTimeBy(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** 搜索、点「配对」，逐个处理系统回调并记下连接阶段。 */
    private fun pair(): List<BleConnectionPhase> {
        Shell.tap(compose, hasText("搜索附近车辆"))
        // Each check advances the looper 100 ms so scan callbacks arrive; the page shows -60 dBm
        // once the car is found.
        Shell.until(compose) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); has("信号 -60 dBm") }
        Shell.scrollTo(compose, hasText(car.name))
        compose.onNodeWithText(car.name).performClick()
        val ble = BleKeyRuntime.get(app)
        val phases = mutableListOf(ble.connection.value.phase)
        // Tasks run one at a time, and a phase is recorded only when it differs from the last one,
        // so the list holds each change once even if several tasks pass in the same phase.
        while (!shadowOf(Looper.getMainLooper()).isIdle) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            ble.connection.value.phase.takeIf { it != phases.last() }?.let(phases::add)
        }
        idle(0)
        return phases
    }

    @Test
    fun permissionMissingOrBluetoothOffSaysSo() {
        shadowOf(adapter).setEnabled(false)
        val activity = open().get()
        compose.onNodeWithText("没有「附近设备」权限，点下面的按钮授权后即可搜索车辆").assertExists()
        compose.onNodeWithText("蓝牙不可用").assertExists()

        // 点搜索弹出授权，用户同意；蓝牙仍是关的
        Shell.tap(compose, hasText("搜索附近车辆"))
        // The page's permission request is answered by hand: the shadow grants first, then the
        // activity receives a result with every entry granted.
        val request = shadowOf(activity).lastRequestedPermission
        grant()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle(0)
        // With permission but the adapter still off, the page shows that Bluetooth is not on and
        // still unavailable.
        compose.onNodeWithText("蓝牙未开启").assertExists()
        compose.onNodeWithText("蓝牙不可用").assertExists()
    }

    /** 配对（连接阶段依次走完）并打开蓝牙钥匙总开关。 */
    private fun keyOn(): ActivityController<MainActivity> {
        grant()
        shadowOf(adapter).setEnabled(true)
        val main = open()
        assertEquals(
            listOf(
                BleConnectionPhase.CONNECTING, BleConnectionPhase.DISCOVERING, BleConnectionPhase.SUBSCRIBING,
                // 认证成功后界面立即把钥匙设置推给车辆
                BleConnectionPhase.AUTHENTICATING, BleConnectionPhase.CONFIGURING, BleConnectionPhase.READY,
            ),
            pair(),
        )
        compose.onNodeWithText("信号 -60 dBm · 已连接").assertExists()
        // Tapping the row that shows the key as off turns it on.
        Shell.tap(compose, hasText("已关闭，仅保留配对记录"))
        idle(0)
        compose.onNodeWithText("已开启，后台保持连接中").assertExists()
        return main
    }

    @Test
    fun lockAndUnlockSendTheirFramesAndTheScreenShowsTheReply() {
        keyOn()
        // The signal rises from the paired -60 to -50. After two seconds a command frame with
        // payload 1 goes out and the car is unlocked.
        car.rssi = -50
        idle(2)
        assertEquals(BleKeyController.FRAME_COMMAND, car.frames.last().first)
        assertArrayEquals(byteArrayOf(1), car.frames.last().second)
        assertFalse(car.locked)
        compose.onAllNodesWithText("已自动解锁").onFirst().assertExists()

        // At -95 the frame's payload is 2 and the car locks.
        car.rssi = -95
        idle(2)
        assertArrayEquals(byteArrayOf(2), car.frames.last().second)
        assertTrue(car.locked)
        compose.onAllNodesWithText("已自动落锁").onFirst().assertExists()
    }

    @Test
    fun calibrationIsSavedAndUsed() {
        keyOn()
        // 近 picks the near calibration preset.
        Shell.tap(compose, hasText("近"))
        idle(0)
        // The car receives a first byte 0b0111 followed by the unlock and lock thresholds, -60 and
        // -75, matching the calibration stored on the managed key.
        assertArrayEquals(byteArrayOf(0b0111, -60, -75), car.configuration)
        assertEquals(BleCalibration(unlockRssi = -60, lockRssi = -75), BleKeyRuntime.get(app).managedKey.value!!.desired.calibration)

        car.rssi = -65 // 默认档会解锁，近距离档不会
        idle(2)
        assertTrue(car.locked)
        // -58 is stronger than the -60 unlock threshold, so the car unlocks.
        car.rssi = -58
        idle(2)
        assertFalse(car.locked)
    }

    @Test
    fun theKeysProfileSurvivesARestartEncrypted() {
        val main = keyOn()
        val before = BleKeyRuntime.get(app).managedKey.value
        // 重启：进程连同钥匙会话一起没了，再打开应用只能从加密存储读回档案
        main.pause().stop().destroy()
        // Nulls BleKeyRuntime's private static instance by reflection, dropping the in-memory
        // runtime the way a process restart would.
        BleKeyRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Shell.until(compose) { has("蓝牙钥匙") }
        openKeyPage()
        // The profile read back after the relaunch equals the one held before it.
        assertEquals(before, BleKeyRuntime.get(app).managedKey.value)
        compose.onNodeWithText("已开启，后台保持连接中").assertExists()
        compose.onNodeWithText(car.name).assertExists()

        // single() fails unless exactly one profile is stored. It must start with enc:v1: and
        // contain neither the VIN nor the password card in plain form.
        val raw = app.getSharedPreferences("leap_ble_profiles", Context.MODE_PRIVATE).all.values.single() as String
        assertTrue(raw.startsWith("enc:v1:"))
        assertFalse(raw.contains(certificate.vin) || raw.contains(certificate.passwordCard))
    }
}
