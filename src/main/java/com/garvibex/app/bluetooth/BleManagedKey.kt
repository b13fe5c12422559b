package com.garvibex.app.bluetooth

/** 已配对的钥匙：desired 是用户要的设置，pending 表示车端尚未确认。 */
data class BleManagedKey(
    val vin: String,
    val device: BleNearbyDevice,
    val desired: BlePassiveConfiguration,
    val pending: Boolean,
    val certificate: BleKeyCertificate,
)
