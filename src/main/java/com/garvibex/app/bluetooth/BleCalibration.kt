package com.garvibex.app.bluetooth

import org.json.JSONObject

/** 感应距离：信号强于 unlockRssi 时解锁，弱于 lockRssi 时落锁（dBm）。 */
data class BleCalibration(
    val unlockRssi: Int,
    val lockRssi: Int,
) {
    fun toProtocolText(): String =
        JSONObject().put("unlockRssi", unlockRssi).put("lockRssi", lockRssi).toString()

    companion object {
        val DEFAULT = BleCalibration(unlockRssi = -70, lockRssi = -85)
    }
}
