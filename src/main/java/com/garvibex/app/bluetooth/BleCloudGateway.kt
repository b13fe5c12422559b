package com.garvibex.app.bluetooth

import com.garvibex.app.Session

/** 钥匙设置与校准的云端同步。 */
interface BleCloudGateway {
    fun metadata(session: Session): BleVehicleMetadata?
    fun configuration(session: Session, configuration: BlePassiveConfiguration)
    fun calibration(session: Session, calibration: BleCalibration?)
}
