/*
 * Refreshes status, swallowing failures, then clears the locating flag and shows the dialog.
 */
package com.garvibex.app.ui

/** 导航前先刷新一次车辆位置；刷新失败也照常弹出导航方式选择。 */
internal suspend fun locateVehicle(
    runtime: AppRuntime,
    onLocating: (Boolean) -> Unit,
    onShowDialog: () -> Unit,
) {
    runCatching { runtime.refreshStatus() }
    onLocating(false)
    onShowDialog()
}
