package com.garvibex.app.bluetooth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.garvibex.app.Session
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.security.SecureRandom
import kotlin.concurrent.thread

/**
 * 蓝牙钥匙会话（进程级）：当前车辆的钥匙档案、与车的链路、无感解锁/落锁和后台保活。
 *
 * 认证：证书摘要 + 随机数 + 会话摘要（密码卡拼随机数）；车端回 Authenticated(车锁状态)。
 * 认证后按校准的信号阈值自动解锁/落锁，车端回 CommandResult(指令号, 结果)。
 */
class BleKeyRuntime internal constructor(
    private val context: Context,
    private val storage: BleManagedKeyStorage,
    private val gateway: BleCloudGateway,
) : BleKeyController.Listener {
    val controller = BleKeyController(context).also { it.listener = this }
    val connection: StateFlow<BleConnectionState> = controller.state
    private val _managedKey = MutableStateFlow<BleManagedKey?>(null)
    val managedKey: StateFlow<BleManagedKey?> = _managedKey.asStateFlow()
    private val _backgroundRunning = MutableStateFlow(false)
    val backgroundRunning: StateFlow<Boolean> = _backgroundRunning.asStateFlow()

    private val handler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    private var session: Session? = null
    /** 手动配对中的车辆与材料；认证成功后写进钥匙档案。 */
    private var pairing: Pair<BleNearbyDevice, BleKeyCertificate>? = null
    private var foreground = true
    private var locked: Boolean? = null
    private var inFlight: BleLockAction? = null
    private var reconnectAttempt = 0

    fun attachSession(session: Session) {
        this.session = session
        _managedKey.value = storage.read(KEY_PREFIX + session.selectedVin)
            ?.let { runCatching { gson.fromJson(it, BleManagedKey::class.java) }.getOrNull() }
    }

    fun connectManually(device: BleNearbyDevice, certificate: BleKeyCertificate, session: Session) {
        check(!_backgroundRunning.value) { "后台钥匙运行中" }
        attachSession(session)
        pairing = device to certificate
        controller.connect(device, BleCompatibilityProfile.forConnection().chunkProfile, autoConnect = false)
    }

    /** 保存设置；已连上车就立即写入，否则等下次连上。 */
    fun applyConfiguration(next: BlePassiveConfiguration) {
        val key = checkNotNull(_managedKey.value) { "请先配对车辆" }.copy(desired = next, pending = true)
        save(key)
        if (connection.value.phase == BleConnectionPhase.READY) writeConfiguration(key)
    }

    fun startBackground() {
        val key = _managedKey.value?.takeIf { it.desired.enabled } ?: return
        if (!_backgroundRunning.value) {
            BleKeyService.start(context)
            _backgroundRunning.value = true
        }
        reconnect(key)
    }

    fun restoreBackground() {
        if (!_backgroundRunning.value && _managedKey.value?.desired?.enabled == true) startBackground()
    }

    fun stopBackground() {
        _backgroundRunning.value = false
        handler.removeCallbacks(retry)
        runCatching { BleKeyService.stop(context) }
        controller.disconnect()
    }

    fun setForeground(foreground: Boolean) {
        this.foreground = foreground
    }

    fun endSession() {
        stopBackground()
        pairing = null
        session = null
        _managedKey.value = null
    }

    private fun reconnect(key: BleManagedKey) {
        val phase = connection.value.phase
        if (phase == BleConnectionPhase.IDLE || phase == BleConnectionPhase.FAILED) {
            controller.connect(key.device, BleCompatibilityProfile.forConnection().chunkProfile, autoConnect = true)
        }
    }

    private val retry = Runnable { if (_backgroundRunning.value) _managedKey.value?.let(::reconnect) }

    private val probe = Runnable {
        val phase = connection.value.phase
        if (phase == BleConnectionPhase.READY || phase == BleConnectionPhase.SENDING || phase == BleConnectionPhase.CONFIGURING) {
            controller.readRssi()
            scheduleProbe()
        }
    }

    private fun scheduleProbe() {
        handler.removeCallbacks(probe)
        handler.postDelayed(probe, BleReconnectPolicy.probeDelayMillis(foreground, false, 0))
    }

    override fun onLinked() {
        val certificate = pairing?.second ?: _managedKey.value?.certificate ?: return controller.fail("钥匙材料未就绪")
        runCatching {
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val card = decodeBase64(certificate.passwordCard, "钥匙材料损坏，请重新同步")
            val proof = sessionHash(certificate.keyType, card + nonce)
            card.fill(0)
            controller.send(BleKeyController.FRAME_AUTH, certificateDigest(certificate) + nonce + proof)
        }.onFailure { controller.fail(it.message ?: "认证失败") }
    }

    override fun onResponse(response: BleResponse) {
        when (response) {
            is BleResponse.Authenticated -> authenticated(response.lockState)
            is BleResponse.CommandResult ->
                if (response.identifier == CONFIGURATION_ID) configured(response) else lockReply(response)
            else -> Unit
        }
    }

    private fun authenticated(lockState: String) {
        if (connection.value.phase != BleConnectionPhase.AUTHENTICATING) return
        val manual = pairing
        val (device, certificate) = manual ?: _managedKey.value?.let { it.device to it.certificate } ?: return
        pairing = null
        reconnectAttempt = 0
        locked = lockState == LOCKED
        // 新配对的钥匙先按默认设置待写入；手动配对由界面推送设置，后台重连自己补写。
        val key = _managedKey.value?.copy(device = device, certificate = certificate)
            ?: BleManagedKey(session?.selectedVin.orEmpty(), device, BlePassiveConfiguration(), true, certificate)
        save(key)
        controller.update(BleConnectionPhase.READY, lockText())
        if (manual == null && key.pending) writeConfiguration(key)
        scheduleProbe()
    }

    private fun writeConfiguration(key: BleManagedKey) {
        val minor = key.device.protocolMinor ?: 0
        val body = BleCompatibilityProfile.forConnection().encodeConfiguration(key.desired, minor, supportsButton(minor))
        controller.update(BleConnectionPhase.CONFIGURING)
        if (!controller.send(BleKeyController.FRAME_COMMAND, byteArrayOf(CONFIGURATION_ID.toByte()) + body)) {
            controller.update(BleConnectionPhase.READY, "设置写入失败，连上车辆后重试")
        }
    }

    private fun configured(result: BleResponse.CommandResult) {
        val reply = when {
            connection.value.phase != BleConnectionPhase.CONFIGURING -> BleConfigurationReply.IGNORED
            result.confirmsConfiguration() -> BleConfigurationReply.ACCEPTED
            else -> BleConfigurationReply.REJECTED
        }
        if (reply == BleConfigurationReply.IGNORED) return
        val key = _managedKey.value
        if (reply == BleConfigurationReply.ACCEPTED && key != null) {
            save(key.copy(pending = false))
            upload(key.desired)
        }
        controller.update(BleConnectionPhase.READY, if (reply == BleConfigurationReply.ACCEPTED) lockText() else "车辆未接受钥匙设置")
    }

    /** 云端同步设置（不含校准）与校准；吉利车云不开放时为空操作。 */
    private fun upload(desired: BlePassiveConfiguration) {
        val current = session ?: return
        thread(isDaemon = true, name = "ble-upload") {
            runCatching {
                gateway.configuration(current, desired.copy(calibration = BleCalibration.DEFAULT))
                gateway.calibration(current, desired.calibration)
            }
        }
    }

    override fun onRssi(rssi: Int) {
        val desired = _managedKey.value?.desired?.takeIf { it.enabled } ?: return
        if (connection.value.phase != BleConnectionPhase.READY) return
        val action = when {
            desired.autoUnlock && locked != false && rssi >= desired.calibration.unlockRssi -> BleLockAction.UNLOCK
            desired.autoLock && locked != true && rssi <= desired.calibration.lockRssi -> BleLockAction.LOCK
            else -> return
        }
        controller.update(BleConnectionPhase.SENDING)
        inFlight = action
        if (!controller.send(BleKeyController.FRAME_COMMAND, byteArrayOf(action.identifier.toByte()))) {
            report(action, BleCommandOutcome.NOT_SENT)
        }
    }

    private fun lockReply(result: BleResponse.CommandResult) {
        val action = inFlight?.takeIf { it.identifier == result.identifier } ?: return
        val ok = result.result == "0" || result.result == "00"
        report(action, if (ok) BleCommandOutcome.CONFIRMED else BleCommandOutcome.UNKNOWN)
    }

    private fun report(action: BleLockAction, outcome: BleCommandOutcome) {
        inFlight = null
        if (outcome == BleCommandOutcome.CONFIRMED) locked = action == BleLockAction.LOCK
        val name = if (action == BleLockAction.LOCK) "落锁" else "解锁"
        controller.update(
            BleConnectionPhase.READY,
            when (outcome) {
                BleCommandOutcome.CONFIRMED -> "已自动$name"
                BleCommandOutcome.NOT_SENT -> "${name}指令未发出"
                BleCommandOutcome.UNKNOWN -> "车辆未确认$name"
            },
        )
    }

    override fun onDisconnected() {
        handler.removeCallbacks(probe)
        pairing = null
        inFlight = null
        if (_backgroundRunning.value) {
            handler.postDelayed(retry, BleReconnectPolicy.delayMillis(reconnectAttempt++))
        }
    }

    private fun lockText(): String? = when (locked) {
        true -> "车辆已上锁"
        false -> "车辆未上锁"
        null -> null
    }

    private fun supportsButton(minor: Int): Boolean {
        val carType = session?.selectedCarType.orEmpty().uppercase()
        return minor >= 9 || carType.contains("C16") || carType.contains("C10")
    }

    private fun save(key: BleManagedKey) {
        storage.write(mapOf(KEY_PREFIX + key.vin to gson.toJson(key)))
        _managedKey.value = key
    }

    companion object {
        private const val KEY_PREFIX = "key_"
        private const val CONFIGURATION_ID = "3"
        private const val LOCKED = "1"
        private var instance: BleKeyRuntime? = null

        /** 每个进程一份；跟随应用的 Context。 */
        @Synchronized
        fun get(context: Context): BleKeyRuntime {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app }
                ?: BleKeyRuntime(app, EncryptedProfileStorage(app), AndroidBleCloudGateway).also { instance = it }
        }
    }
}
