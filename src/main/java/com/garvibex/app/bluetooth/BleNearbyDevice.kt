package com.garvibex.app.bluetooth

/** 扫描到的车辆；protocolMinor 取自广播里的服务数据。 */
data class BleNearbyDevice(
    val address: String,
    val name: String?,
    val rssi: Int,
    val protocolMinor: Int? = null,
)
