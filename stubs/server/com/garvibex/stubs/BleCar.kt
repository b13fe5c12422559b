// Stand-in car over Bluetooth LE: advertises the key service and answers the key's frames on Robolectric's GATT shadows.
package com.garvibex.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.garvibex.app.bluetooth.BleKeyCertificate
import com.garvibex.app.bluetooth.BleKeyController
import com.garvibex.app.bluetooth.certificateDigest
import com.garvibex.app.bluetooth.decodeBase64
import com.garvibex.app.bluetooth.littleEndian
import com.garvibex.app.bluetooth.sessionHash
import com.garvibex.app.bluetooth.unsignedLittleEndian
import org.robolectric.Shadows.shadowOf

/** The car holds the key material the cloud gave it, a lock state and the last configuration it accepted. */
class BleCar(
    private val certificate: BleKeyCertificate,
    val address: String = "C0:FF:EE:00:00:01",
    val name: String = "GEELY-BLE",
    private val protocolMinor: Int = 9,
) {
    var locked = true
    var configuration: ByteArray? = null
    /** Every complete frame the phone wrote: type to payload. */
    val frames = mutableListOf<Pair<Int, ByteArray>>()
    private var gatt: BluetoothGatt? = null
    private var buffer = ByteArray(0)

    /** Signal strength the phone reads while connected. */
    var rssi: Int = -90
        set(value) { field = value; gatt?.let { shadowOf(it).setRssi(value) } }

    fun install(adapter: BluetoothAdapter) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, advertisement(), -60, 0L))
    }

    private fun advertisement(): ScanRecord {
        val uuid = byteArrayOf(0xf0.toByte(), 0xff.toByte())
        val label = name.toByteArray()
        val bytes = byteArrayOf(2, 0x01, 0x06, 3, 0x03) + uuid + byteArrayOf(4, 0x16) + uuid +
            byteArrayOf(protocolMinor.toByte(), (label.size + 1).toByte(), 0x09) + label
        return ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
    }

    private fun attach(connection: BluetoothGatt) {
        gatt = connection
        val shadow = shadowOf(connection)
        val notify = BluetoothGattCharacteristic(BleKeyController.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(BleKeyController.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        val write = BluetoothGattCharacteristic(BleKeyController.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val service = BluetoothGattService(BleKeyController.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(notify)
        service.addCharacteristic(write)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setRssi(rssi)
        val phone = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = phone.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = phone.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = phone.onDescriptorWrite(g, d, status)
            override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = phone.onReadRemoteRssi(g, rssi, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val chunk = c.value.copyOf()
                phone.onCharacteristicWrite(g, c, status)
                buffer += chunk
                while (buffer.size >= 3) {
                    val length = unsignedLittleEndian(buffer, 1, 2).toInt()
                    if (buffer.size < 3 + length) break
                    val type = buffer[0].toInt() and 0xff
                    val payload = buffer.copyOfRange(3, 3 + length)
                    buffer = buffer.copyOfRange(3 + length, buffer.size)
                    frames += type to payload
                    answer(type, payload)?.let { reply -> phone.onCharacteristicChanged(g, notify, reply) }
                }
            }
        })
        shadow.notifyConnection(address)
    }

    private fun answer(type: Int, payload: ByteArray): ByteArray? = when (type) {
        BleKeyController.FRAME_AUTH -> {
            val nonce = payload.copyOfRange(32, 48)
            val card = decodeBase64(certificate.passwordCard, "bad card")
            val valid = payload.copyOfRange(0, 32).contentEquals(certificateDigest(certificate)) &&
                payload.copyOfRange(48, payload.size).contentEquals(sessionHash(certificate.keyType, card + nonce))
            // A key the car does not know is dropped, as the car does.
            if (valid) reply(BleKeyController.REPLY_AUTH, if (locked) "1" else "0")
            else null.also { gatt?.let { shadowOf(it).notifyDisconnection(address) } }
        }
        BleKeyController.FRAME_COMMAND -> when (payload[0].toInt()) {
            1 -> { locked = false; reply(BleKeyController.REPLY_COMMAND, "1,0") }
            2 -> { locked = true; reply(BleKeyController.REPLY_COMMAND, "2,0") }
            3 -> { configuration = payload.copyOfRange(1, payload.size); reply(BleKeyController.REPLY_COMMAND, "3,0") }
            else -> reply(BleKeyController.REPLY_COMMAND, "${payload[0]},1")
        }
        else -> null
    }

    private fun reply(type: Int, text: String): ByteArray {
        val body = text.toByteArray()
        return byteArrayOf(type.toByte()) + littleEndian(body.size.toLong(), 2) + body
    }
}
