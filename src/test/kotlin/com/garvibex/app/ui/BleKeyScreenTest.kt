package com.garvibex.app.ui

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.garvibex.app.OldAuth
import com.garvibex.app.Session
import com.garvibex.app.SessionStore
import com.garvibex.app.bluetooth.AndroidBleCloudGateway
import com.garvibex.app.bluetooth.BleCalibration
import com.garvibex.app.bluetooth.BleCertificateSync
import com.garvibex.app.bluetooth.BleConnectionPhase
import com.garvibex.app.bluetooth.BleKeyCertificate
import com.garvibex.app.bluetooth.BleKeyController
import com.garvibex.app.bluetooth.BleKeyRuntime
import com.garvibex.app.bluetooth.EncryptedProfileStorage
import com.garvibex.stubs.BleCar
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
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleKeyScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val certificate = BleKeyCertificate(
        ecdhPublicKey = "BPub", keyType = 1,
        passwordCard = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() }),
        plainText = "plain", signResult = "sig", vin = "LB37TESTVIN000001",
    )
    private val car = BleCar(certificate)

    @Before
    fun setUp() {
        KeystoreStandIn.install()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // 已登录、已选车、设过控车密码，并且此前同步过钥匙材料
        val store = SessionStore(app)
        val session = Session("device", oldAuth = OldAuth("acc", "t", "r", "3600", 0), selectedVin = certificate.vin)
        store.save(session)
        store.saveOpPassword("1234")
        store.completeBluetoothCertificateSync(BleCertificateSync(session), session, certificate)
        car.install(adapter)
    }

    private fun open(): ComponentActivity {
        val runtime = AppRuntime(app)
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { BluetoothKeyScreen(rememberBleKeyHost(runtime), onBack = {}) }
        }
    }

    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun idle(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    /** 搜索、点「配对」，逐个处理系统回调并记下连接阶段。 */
    private fun pair(): List<BleConnectionPhase> {
        compose.onNodeWithText("搜索附近车辆").tap()
        compose.onNodeWithText("信号 -60 dBm").assertExists()
        compose.onNodeWithText(car.name).tap()
        val ble = BleKeyRuntime.get(app)
        val phases = mutableListOf(ble.connection.value.phase)
        while (!shadowOf(Looper.getMainLooper()).isIdle) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            ble.connection.value.phase.takeIf { it != phases.last() }?.let(phases::add)
        }
        compose.waitForIdle()
        return phases
    }

    @Test
    fun permissionMissingOrBluetoothOffSaysSo() {
        shadowOf(adapter).setEnabled(false)
        val activity = open()
        compose.onNodeWithText("没有「附近设备」权限，点下面的按钮授权后即可搜索车辆").assertExists()
        compose.onNodeWithText("蓝牙不可用").assertExists()

        // 点搜索弹出授权，用户同意；蓝牙仍是关的
        compose.onNodeWithText("搜索附近车辆").tap()
        val request = shadowOf(activity).lastRequestedPermission
        grant()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        compose.onNodeWithText("蓝牙未开启").assertExists()
        compose.onNodeWithText("蓝牙不可用").assertExists()
    }

    @Test
    fun aScanListsTheShadowCar() {
        grant()
        shadowOf(adapter).setEnabled(true)
        open()
        compose.onNodeWithText("搜索附近车辆").tap()
        compose.onNodeWithText(car.name).assertExists()
        compose.onNodeWithText("信号 -60 dBm").assertExists()
    }

    @Test
    fun connectingMovesThroughThePhases() {
        grant()
        shadowOf(adapter).setEnabled(true)
        open()
        val phases = pair()
        assertEquals(
            listOf(
                BleConnectionPhase.CONNECTING, BleConnectionPhase.DISCOVERING, BleConnectionPhase.SUBSCRIBING,
                // 认证成功后界面立即把钥匙设置推给车辆
                BleConnectionPhase.AUTHENTICATING, BleConnectionPhase.CONFIGURING, BleConnectionPhase.READY,
            ),
            phases,
        )
        compose.onNodeWithText("信号 -60 dBm · 已连接").assertExists()
        compose.onNodeWithText("已关闭，仅保留配对记录").assertExists()
    }

    /** 配对并打开蓝牙钥匙总开关。 */
    private fun keyOn() {
        grant()
        shadowOf(adapter).setEnabled(true)
        open()
        pair()
        compose.onNodeWithText("已关闭，仅保留配对记录").tap()
        idle(0)
        compose.onNodeWithText("已开启，后台保持连接中").assertExists()
    }

    @Test
    fun lockAndUnlockSendTheirFramesAndTheScreenShowsTheReply() {
        keyOn()
        car.rssi = -50
        idle(2)
        assertEquals(BleKeyController.FRAME_COMMAND, car.frames.last().first)
        assertArrayEquals(byteArrayOf(1), car.frames.last().second)
        assertFalse(car.locked)
        compose.onAllNodesWithText("已自动解锁").onFirst().assertExists()

        car.rssi = -95
        idle(2)
        assertArrayEquals(byteArrayOf(2), car.frames.last().second)
        assertTrue(car.locked)
        compose.onAllNodesWithText("已自动落锁").onFirst().assertExists()
    }

    @Test
    fun calibrationIsSavedAndUsed() {
        keyOn()
        compose.onNodeWithText("近").tap()
        idle(0)
        assertArrayEquals(byteArrayOf(0b0111, -60, -75), car.configuration)
        assertEquals(BleCalibration(unlockRssi = -60, lockRssi = -75), BleKeyRuntime.get(app).managedKey.value!!.desired.calibration)

        car.rssi = -65 // 默认档会解锁，近距离档不会
        idle(2)
        assertTrue(car.locked)
        car.rssi = -58
        idle(2)
        assertFalse(car.locked)
    }

    @Test
    fun theKeysProfileSurvivesARestartEncrypted() {
        keyOn()
        // 重启：新的钥匙会话只从加密存储读回档案
        val restarted = BleKeyRuntime(app, EncryptedProfileStorage(app), AndroidBleCloudGateway)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val scope = rememberCoroutineScope()
            BluetoothKeyScreen(remember { BleKeyHost(app, AppRuntime(app), restarted, scope).also { it.attach() } }, onBack = {})
        }
        compose.waitForIdle()
        assertEquals(BleKeyRuntime.get(app).managedKey.value, restarted.managedKey.value)
        assertEquals(2, compose.onAllNodesWithText("已开启，后台保持连接中").fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodesWithText(car.name).fetchSemanticsNodes().size)

        val raw = app.getSharedPreferences("leap_ble_profiles", Context.MODE_PRIVATE).all.values.single() as String
        assertTrue(raw.startsWith("enc:v1:"))
        assertFalse(raw.contains(certificate.vin) || raw.contains(certificate.passwordCard))
    }
}
