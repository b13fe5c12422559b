/*
 * Immutable UI state: vehicle profile, metadata loading flag, status message.
 */
package com.garvibex.app.bluetooth

data class BleCloudUiState(
    val profile: BleVehicleProfile = BleVehicleProfile(),
    val metadataLoading: Boolean = false,
    val metadataMessage: String = "尚未同步车辆蓝牙信息",
)
