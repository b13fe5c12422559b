package com.garvibex.app.bluetooth

data class BleConnectionState(
    val phase: BleConnectionPhase = BleConnectionPhase.IDLE,
    val devices: List<BleNearbyDevice> = emptyList(),
    val detailMessage: String? = null,
) {
    /** 扫描不算忙：扫描中也可以点某台车配对。 */
    val isBusy: Boolean
        get() = phase in BUSY

    val isWritingConfiguration: Boolean
        get() = phase == BleConnectionPhase.CONFIGURING

    val phaseLabel: String
        get() = when (phase) {
            BleConnectionPhase.IDLE -> "未连接"
            BleConnectionPhase.SCANNING -> "搜索中"
            BleConnectionPhase.CONNECTING -> "连接中"
            BleConnectionPhase.DISCOVERING -> "读取服务"
            BleConnectionPhase.SUBSCRIBING -> "订阅通知"
            BleConnectionPhase.AUTHENTICATING -> "认证中"
            BleConnectionPhase.CONFIGURING -> "写入设置"
            BleConnectionPhase.READY -> "已连接"
            BleConnectionPhase.SENDING -> "发送指令"
            BleConnectionPhase.FAILED -> "连接失败"
        }

    private companion object {
        val BUSY = setOf(
            BleConnectionPhase.CONNECTING, BleConnectionPhase.DISCOVERING, BleConnectionPhase.SUBSCRIBING,
            BleConnectionPhase.AUTHENTICATING, BleConnectionPhase.CONFIGURING, BleConnectionPhase.SENDING,
        )
    }
}
