/*
 * Holds Compose-observable state for a Bluetooth key screen and passes user actions to a
 * BleKeyRuntime. attach and refreshFlows copy the runtime's connection, managed key and background
 * flag into this state, and attach also loads a stored certificate. A certificate sync fetches the
 * certificate on the IO dispatcher. It commits only when both the sync generation and the store
 * accept the result, then copies the refreshed credentials onto the live session. Scanning and
 * connecting need permissions and a ready certificate. Once a connection is READY, the key's
 * desired configuration is written, and applyConfiguration then waits for the vehicle to confirm
 * before starting or stopping the background key.
 */
package com.garvibex.app.ui

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.SessionStore
import com.garvibex.app.bluetooth.BleAccessPolicy
import com.garvibex.app.bluetooth.BleCertificateSync
import com.garvibex.app.bluetooth.BleConnectionPhase
import com.garvibex.app.bluetooth.BleConnectionState
import com.garvibex.app.bluetooth.BleKeyCertificate
import com.garvibex.app.bluetooth.BleKeyRuntime
import com.garvibex.app.bluetooth.BleManagedKey
import com.garvibex.app.bluetooth.BleNearbyDevice
import com.garvibex.app.bluetooth.BlePassiveConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

class BleKeyHost(
    val context: Context,
    val runtime: AppRuntime,
    val ble: BleKeyRuntime,
    private val scope: CoroutineScope
) {
    var connection by mutableStateOf(BleConnectionState())
    var key by mutableStateOf<BleManagedKey?>(null)
    var backgroundRunning by mutableStateOf(false)
    var certificate by mutableStateOf<BleKeyCertificate?>(null)
    var syncing by mutableStateOf(false)
    var notice by mutableStateOf<String?>(null)

    private val sessionStore = SessionStore(context)
    private var adapterUsable by mutableStateOf(false)
    private var permissionsGranted by mutableStateOf(false)
    private var connectWaiter: Job? = null
    /**
     * Read once at construction; unlike permissions and adapter state, refreshEnvironment never
     * re-checks it.
     */
    private val hasLe: Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    fun refreshEnvironment() {
        // Any exception from the controller counts as false, and a null adapter also gives false.
        permissionsGranted = runCatching { ble.controller.hasPermissions() }.getOrDefault(false)
        adapterUsable = runCatching { ble.controller.adapter?.isEnabled == true }.getOrDefault(false)
    }

    val bound: Boolean
        get() = key != null
    val enabled: Boolean
        get() = key?.desired?.enabled == true
    val pending: Boolean
        get() = key?.pending == true
    val linked: Boolean
        get() = connection.phase == BleConnectionPhase.READY || connection.phase == BleConnectionPhase.CONFIGURING
    val phase: BleConnectionPhase
        get() = connection.phase
    val hasPermissions: Boolean
        get() = permissionsGranted
    private val supported: Boolean
        get() = hasLe && hasPermissions && adapterUsable
    val certificateReady: Boolean
        get() = BleAccessPolicy.isCertificateReady(certificate, runtime.session.selectedVin)
    /**
     * Checks run in order: unsupported, then unbound or certificate not ready, then standby. For
     * example, bound, certificate ready, enabled, phase CONFIGURING and no background gives
     * STANDBY; the same with background running gives ACTIVE.
     */
    val status: BleKeyStatus
        get() = if (!supported) BleKeyStatus.UNAVAILABLE else if (!bound || !certificateReady) BleKeyStatus.UNBOUND else if (!enabled || (phase != BleConnectionPhase.READY && !backgroundRunning)) BleKeyStatus.STANDBY else BleKeyStatus.ACTIVE

    /**
     * Every state field starts at a default until this runs, so status is not meaningful before
     * it. The session is attached before the managed key is read.
     */
    internal fun attach() {
        refreshEnvironment()
        ble.attachSession(runtime.session)
        certificate = loadCertificate()
        key = ble.managedKey.value
        connection = ble.connection.value
        backgroundRunning = ble.backgroundRunning.value
    }

    private fun loadCertificate(): BleKeyCertificate? {
        val accountId = runtime.session.oldAuth?.accountId.orEmpty()
        val vin = runtime.session.selectedVin
        // Without an account or VIN no certificate is loaded, so certificateReady is judged on
        // null.
        if (accountId.isBlank() || vin.isBlank()) return null
        return sessionStore.loadBluetoothKeyCertificate(accountId, vin)
    }

    fun syncCertificate(silent: Boolean = false, scanAfterSync: Boolean = false) {
        // Prevents overlapping syncs; the finally block below clears the flag whatever the
        // outcome.
        if (syncing) return
        val original = runtime.session
        val accountId = original.oldAuth?.accountId.orEmpty()
        val vin = original.selectedVin
        if (accountId.isBlank() || vin.isBlank()) {
            if (!silent) notice = "请先登录并选择车辆"
            return
        }
        if (backgroundRunning) {
            if (!silent) notice = "请先关闭后台钥匙，再重新同步"
            return
        }
        // The request runs on the stored session, loaded afresh.
        val authSession = sessionStore.load()
        // Captured before the request so canCommit can compare the original session, the fresh one
        // and the result once the fetch returns.
        val syncGeneration = BleCertificateSync(authSession)
        syncing = true
        if (!silent) notice = "正在同步钥匙…"
        scope.launch {
            try {
                val synced = withContext(Dispatchers.IO) { LeapmotorApi(authSession).fetchBluetoothKeyCertificate() }
                // Both checks must pass; otherwise the fetched certificate is discarded and only a
                // notice is shown.
                if (syncGeneration.canCommit(original, authSession, synced) &&
                    sessionStore.completeBluetoothCertificateSync(syncGeneration, authSession, synced)
                ) {
                    // Carry the credentials refreshed during the sync over to the live session.
                    original.deviceId = authSession.deviceId
                    original.oldAuth = authSession.oldAuth
                    original.newAuth = authSession.newAuth
                    original.route = authSession.route
                    // Reattached after the credential copy so the runtime works with the updated
                    // session.
                    ble.attachSession(original)
                    certificate = synced
                    key = ble.managedKey.value
                    if (!silent) notice = null
                    // Lets a scan that was blocked on a missing certificate resume after a
                    // successful commit.
                    if (scanAfterSync) startScan()
                } else if (!silent) notice = "登录状态已变化，请重新同步钥匙"
            } catch (e: Exception) {
                // Any failure of the fetch or commit ends here, with a default hint when the
                // exception carries no usable message.
                if (!silent) notice = "钥匙同步失败：${UserMessage.of(e, "请检查网络后重试")}"
            } finally { syncing = false }
        }
    }

    fun startScan() {
        if (!hasPermissions) {
            refreshEnvironment()
            // Re-checks once in case permission was granted since the last refresh.
            if (!hasPermissions) return fallback("请先授予附近设备权限")
        }
        // The scan resumes through scanAfterSync only if that sync commits.
        if (!certificateReady) return syncCertificate(silent = false, scanAfterSync = true)
        if (backgroundRunning || enabled) return fallback("蓝牙钥匙已开启，先关闭后台钥匙再重新配对")
        // A refusal by policy returns without any notice.
        if (!BleAccessPolicy.canScan(phase, syncing)) return
        ble.controller.scan()
    }

    /**
     * Only a scan in progress is stopped; other phases are left untouched.
     */
    fun cancelScan() { if (phase == BleConnectionPhase.SCANNING) ble.controller.disconnect() }

    fun connect(device: BleNearbyDevice) {
        // Without a ready certificate, shows a notice and starts a non-silent sync; the connection
        // is not retried afterwards.
        val project = certificate?.takeIf { certificateReady } ?: return fallback("钥匙材料未就绪，请先同步钥匙").also { syncCertificate() }
        if (!BleAccessPolicy.canConnect(phase, syncing, true)) return
        notice = null
        // Only the latest connect attempt may push configuration once it becomes READY.
        connectWaiter?.cancel()
        runCatching { ble.connectManually(device, project, runtime.session) }
            .onFailure { return fallback("无法连接：先关闭后台钥匙或重新扫描") }
        // Wait until the connection settles; once ready, push the key's desired configuration.
        connectWaiter = scope.launch {
            // Suspends until READY or FAILED; FAILED ends the waiter without further action.
            val terminal = ble.connection.first { it.phase == BleConnectionPhase.READY || it.phase == BleConnectionPhase.FAILED }
            if (terminal.phase == BleConnectionPhase.READY) {
                key = ble.managedKey.value
                // Goes through every applyConfiguration check, including the control password.
                key?.let { applyConfiguration(it.desired) }
            }
        }
    }

    fun applyConfiguration(next: BlePassiveConfiguration) {
        val current = key ?: return fallback("请先配对车辆")
        val opPassword = runtime.sessionStore.loadOpPassword()
        if (opPassword.isNullOrBlank()) return fallback("请先在「设置 → 控车密码」里设置 4 位密码")
        if (!hasPermissions) return fallback("请先授予附近设备权限")
        val policyReady = BleAccessPolicy.canApplyConfiguration(
            connection,
            current,
            certificate,
            next
        )
        if (!policyReady) return fallback(
            if (connection.isWritingConfiguration) "正在同步上一次修改，请稍候"
            else "当前状态无法写入钥匙设置（请确认已认证且设备支持）"
        )
        runCatching {
            ble.applyConfiguration(next)
            // Live values are read right after the write to pick the notice.
            val livePhase = ble.connection.value.phase
            val linkedNow = livePhase == BleConnectionPhase.READY || livePhase == BleConnectionPhase.CONFIGURING
            val stillPending = ble.managedKey.value?.pending == true
            // Disabling takes precedence, then a pending write, each split by whether the link is
            // READY or CONFIGURING.
            notice = when {
                !next.enabled && linkedNow -> "已关闭，等待车辆确认"
                !next.enabled -> "已关闭，连上车辆后同步"
                stillPending && linkedNow -> "设置已下发，等待车辆确认"
                stillPending -> "设置已保存，连上车辆后自动同步"
                else -> "设置已下发"
            }
        }.onFailure { return fallback(UserMessage.of(it, "设置下发失败")) }
        scope.launch {
            // Wait up to 15 s for the vehicle to confirm, then start or stop the background key to match.
            val confirmed = withTimeoutOrNull(15_000) { ble.managedKey.first { it != null && !it.pending } } ?: return@launch
            if (confirmed.desired.enabled) {
                // Each call has its own runCatching, so a failure in the first does not skip the
                // second.
                runCatching { ble.startBackground() }
                runCatching { ble.restoreBackground() }
            } else if (ble.backgroundRunning.value) {
                runCatching { ble.stopBackground() }
            }
        }
    }

    /**
     * With no key, nothing happens and no notice is shown.
     */
    fun toggleEnabled(on: Boolean) = key?.let { applyConfiguration(it.desired.copy(enabled = on)) } ?: Unit
    fun stopBackground() { runCatching { ble.stopBackground() }; notice = "后台钥匙已关闭" }
    /**
     * An enabled key restarts the background and foreground link; otherwise this falls back to a
     * fresh scan.
     */
    fun reconnect() { if (enabled) { runCatching { ble.startBackground() }; runCatching { ble.setForeground(true) }; notice = "正在重新连接…" } else startScan() }
    /**
     * Cancelling the waiter first stops a later READY from pushing configuration after the user
     * disconnected.
     */
    fun disconnect() = run { connectWaiter?.cancel(); ble.controller.disconnect() }

    fun refreshFlows() {
        refreshEnvironment()
        connection = ble.connection.value
        key = ble.managedKey.value
        backgroundRunning = ble.backgroundRunning.value
    }
    /**
     * A toast failure is ignored, but notice is still set.
     */
    private fun fallback(message: String) { notice = message; runCatching { toast(context, message) } }
}
