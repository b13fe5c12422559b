/*
 * Holds the passive-key settings and packs them into the byte layouts the car receives.
 */
package com.garvibex.app.bluetooth

/** 无感钥匙设置：写入车端，车端确认后生效。 */
data class BlePassiveConfiguration(
    val enabled: Boolean = false,
    val autoUnlock: Boolean = true,
    val autoLock: Boolean = true,
    val buttonEnabled: Boolean = false,
    val calibration: BleCalibration = BleCalibration.DEFAULT,
) {
    // bit0 总开关, bit1 靠近解锁, bit2 离开落锁, bit3 车外按键
    private fun flags(button: Boolean): Byte =
        ((if (enabled) 1 else 0) or (if (autoUnlock) 2 else 0) or (if (autoLock) 4 else 0) or
            (if (button && buttonEnabled) 8 else 0)).toByte()

    /** 旧协议：版本号 + 开关位 + 两个阈值；按键位从 minor 9 起才有。 */
    fun encoded(protocolMinor: Int): ByteArray = byteArrayOf(
        protocolMinor.toByte(), flags(protocolMinor >= 9),
        calibration.unlockRssi.toByte(), calibration.lockRssi.toByte(),
    )

    /**
     * Same flags byte and two thresholds as encoded, without the leading version byte. Example:
     * everything on with button support gives flags 1|2|4|8 = 15. An RSSI of -60 becomes the
     * signed byte -60.
     */
    fun reconnectFields(supportsButton: Boolean): ByteArray = byteArrayOf(
        flags(supportsButton), calibration.unlockRssi.toByte(), calibration.lockRssi.toByte(),
    )
}
