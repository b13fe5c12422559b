package com.garvibex.app.bluetooth

/** 云端下发的蓝牙钥匙材料（按 VIN）。 */
data class BleKeyCertificate(
    val ecdhPublicKey: String,
    val keyType: Int,
    val passwordCard: String,
    val plainText: String,
    val signResult: String,
    val vin: String,
)
