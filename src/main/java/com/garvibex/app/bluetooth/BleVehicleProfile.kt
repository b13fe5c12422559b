/*
 * Vehicle Bluetooth profile from the cloud, whose calibration falls back to the default when
 * absent.
 */
package com.garvibex.app.bluetooth

/** 云端记录的车辆蓝牙档案：已上传的设置与校准。 */
data class BleVehicleProfile(
    val calibration: BleCalibration? = null,
    val uploadedConfiguration: BlePassiveConfiguration? = null,
) {
    val effectiveCalibration: BleCalibration
        get() = calibration ?: BleCalibration.DEFAULT
}
