/*
 * Builds a new API client from the given session on every call to fetch vehicle metadata or upload
 * settings. A calibration upload always sends the device model, with null params when there is no
 * calibration.
 */
package com.garvibex.app.bluetooth

import android.os.Build
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.Session

internal object AndroidBleCloudGateway : BleCloudGateway {
    override fun metadata(session: Session): BleVehicleMetadata? =
        LeapmotorApi(session).getBluetoothVehicleMetadata()

    override fun configuration(
        session: Session,
        configuration: BlePassiveConfiguration
    ) {
        LeapmotorApi(session).uploadBluetoothConfiguration(configuration)
    }

    override fun calibration(
        session: Session,
        calibration: BleCalibration?
    ) {
        LeapmotorApi(session).uploadBluetoothCalibration(
            params = calibration?.toProtocolText(),
            model = Build.MODEL
        )
    }
}
