/*
 * Picks the runtime permissions needed for BLE from the SDK level the caller passes in.
 */
package com.garvibex.app.bluetooth

import android.Manifest
import android.os.Build

object BlePermissionPolicy {
    /** Android 12 起是「附近设备」权限，之前扫描 BLE 要定位权限。 */
    fun requiredPermissions(sdkInt: Int): List<String> =
        if (sdkInt >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else listOf(Manifest.permission.ACCESS_FINE_LOCATION)
}
