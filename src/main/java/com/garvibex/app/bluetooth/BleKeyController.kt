package com.garvibex.app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

/**
 * 与车辆的 GATT 链路：扫描、连接、订阅通知、按帧收发。
 *
 * 帧 = 类型(1) + 长度(2, 小端) + 内容；写入时按分包大小拆开，收到时按长度拼回。
 * 系统回调一律切到主线程处理，旧连接的迟到回调丢弃。
 */
@SuppressLint("MissingPermission")
class BleKeyController internal constructor(private val context: Context) {
    internal interface Listener {
        /** 通知已订阅，可以开始认证。 */
        fun onLinked()
        fun onResponse(response: BleResponse)
        fun onRssi(rssi: Int)
        /** 链路意外断开或建立失败（主动断开不回调）。 */
        fun onDisconnected()
    }

    internal var listener: Listener? = null
    private val handler = Handler(Looper.getMainLooper())
    private val _state = MutableStateFlow(BleConnectionState())
    internal val state: StateFlow<BleConnectionState> = _state.asStateFlow()
    private var gatt: BluetoothGatt? = null
    private var chunkSize = BleChunkProfile.ONE_PAO_V010.chunkSize
    private val outgoing = ArrayDeque<ByteArray>()
    private var incoming = ByteArray(0)

    val adapter: BluetoothAdapter?
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    fun hasPermissions(): Boolean = BlePermissionPolicy.requiredPermissions(Build.VERSION.SDK_INT).all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    internal fun update(phase: BleConnectionPhase, detail: String? = _state.value.detailMessage) {
        _state.value = _state.value.copy(phase = phase, detailMessage = detail)
    }

    fun scan() {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
            ?: return update(BleConnectionPhase.FAILED, "蓝牙未开启")
        _state.value = BleConnectionState(BleConnectionPhase.SCANNING)
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        handler.postDelayed(scanTimeout, SCAN_WINDOW_MS)
    }

    private val scanTimeout = Runnable {
        if (_state.value.phase != BleConnectionPhase.SCANNING) return@Runnable
        stopScan()
        update(BleConnectionPhase.IDLE, if (_state.value.devices.isEmpty()) "附近没有发现车辆" else null)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post { found(result) }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post {
                handler.removeCallbacks(scanTimeout)
                update(BleConnectionPhase.FAILED, "搜索失败（$errorCode）")
            }
        }
    }

    private fun found(result: ScanResult) {
        if (_state.value.phase != BleConnectionPhase.SCANNING) return
        val record = result.scanRecord
        val device = BleNearbyDevice(
            address = result.device.address,
            name = record?.deviceName ?: result.device.name,
            rssi = result.rssi,
            protocolMinor = record?.getServiceData(ParcelUuid(SERVICE))?.firstOrNull()?.toInt(),
        )
        val others = _state.value.devices.filter { it.address != device.address }
        _state.value = _state.value.copy(devices = others + device)
    }

    private fun stopScan() {
        handler.removeCallbacks(scanTimeout)
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
    }

    internal fun connect(device: BleNearbyDevice, chunkProfile: BleChunkProfile, autoConnect: Boolean) {
        stopScan()
        close()
        chunkSize = chunkProfile.chunkSize
        update(BleConnectionPhase.CONNECTING, null)
        val remote = adapter?.takeIf { it.isEnabled }?.getRemoteDevice(device.address)
            ?: return fail("蓝牙未开启")
        gatt = remote.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** 停止扫描或断开连接；扫描到的车辆列表保留。 */
    fun disconnect() {
        stopScan()
        close()
        update(BleConnectionPhase.IDLE, null)
    }

    internal fun fail(message: String) {
        close()
        update(BleConnectionPhase.FAILED, message)
        listener?.onDisconnected()
    }

    private fun close() {
        outgoing.clear()
        incoming = ByteArray(0)
        gatt?.let { runCatching { it.disconnect() }; runCatching { it.close() } }
        gatt = null
    }

    internal fun readRssi() {
        gatt?.readRemoteRssi()
    }

    /** 排队发送一帧；返回 false 表示没有链路或写入被拒。 */
    internal fun send(type: Int, payload: ByteArray): Boolean {
        val current = gatt ?: return false
        val frame = byteArrayOf(type.toByte()) + littleEndian(payload.size.toLong(), 2) + payload
        val idle = outgoing.isEmpty()
        frame.toList().chunked(chunkSize).forEach { outgoing.addLast(it.toByteArray()) }
        return !idle || writeNext(current)
    }

    @Suppress("DEPRECATION")
    private fun writeNext(current: BluetoothGatt): Boolean {
        val characteristic = current.getService(SERVICE)?.getCharacteristic(WRITE)
        val chunk = outgoing.firstOrNull()
        val written = characteristic != null && chunk != null && if (Build.VERSION.SDK_INT >= 33) {
            current.writeCharacteristic(characteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            characteristic.value = chunk
            current.writeCharacteristic(characteristic)
        }
        if (!written) outgoing.clear()
        return written
    }

    @Suppress("DEPRECATION")
    private fun subscribe(current: BluetoothGatt): Boolean {
        val characteristic = current.getService(SERVICE)?.getCharacteristic(NOTIFY) ?: return false
        val descriptor = characteristic.getDescriptor(CCCD) ?: return false
        if (!current.setCharacteristicNotification(characteristic, true)) return false
        val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return if (Build.VERSION.SDK_INT >= 33) {
            current.writeDescriptor(descriptor, enable) == BluetoothStatusCodes.SUCCESS
        } else {
            descriptor.value = enable
            current.writeDescriptor(descriptor)
        }
    }

    private fun receive(bytes: ByteArray) {
        incoming += bytes
        while (incoming.size >= 3) {
            val length = unsignedLittleEndian(incoming, 1, 2).toInt()
            if (incoming.size < 3 + length) return
            val type = incoming[0].toInt() and 0xff
            val text = String(incoming, 3, length, Charsets.UTF_8).split(',')
            incoming = incoming.copyOfRange(3 + length, incoming.size)
            listener?.onResponse(
                when (type) {
                    REPLY_AUTH -> BleResponse.Authenticated(text[0])
                    REPLY_COMMAND -> BleResponse.CommandResult(text[0], text.getOrNull(1))
                    else -> BleResponse.Unknown
                }
            )
        }
    }

    private fun on(current: BluetoothGatt, block: () -> Unit) {
        handler.post { if (current === gatt) block() }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = on(g) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                update(BleConnectionPhase.DISCOVERING)
                if (!g.discoverServices()) fail("读取车辆服务失败")
            } else {
                fail("与车辆的连接已断开")
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = on(g) {
            update(BleConnectionPhase.SUBSCRIBING)
            if (status != BluetoothGatt.GATT_SUCCESS || !subscribe(g)) fail("这台车不支持蓝牙钥匙")
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = on(g) {
            if (status != BluetoothGatt.GATT_SUCCESS) return@on fail("订阅车辆通知失败")
            update(BleConnectionPhase.AUTHENTICATING)
            listener?.onLinked()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = on(g) {
            if (status != BluetoothGatt.GATT_SUCCESS) return@on fail("写入车辆失败")
            outgoing.removeFirstOrNull()
            if (outgoing.isNotEmpty() && !writeNext(g)) fail("写入车辆失败")
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            val copy = value.copyOf()
            on(g) { receive(copy) }
        }

        @Deprecated("Android 13 起走带 value 的重载")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val copy = characteristic.value?.copyOf() ?: return
            if (Build.VERSION.SDK_INT < 33) on(g) { receive(copy) }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = on(g) {
            if (status == BluetoothGatt.GATT_SUCCESS) listener?.onRssi(rssi)
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val FRAME_AUTH = 0x01
        const val FRAME_COMMAND = 0x02
        const val REPLY_AUTH = 0x81
        const val REPLY_COMMAND = 0x82
        private const val SCAN_WINDOW_MS = 10_000L
    }
}
