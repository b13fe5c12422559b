package com.garvibex.app.bluetooth

/** 云端车辆蓝牙信息（吉利车云不下发，见 LeapmotorApi.getBluetoothVehicleMetadata）。 */
class BleVehicleMetadata
