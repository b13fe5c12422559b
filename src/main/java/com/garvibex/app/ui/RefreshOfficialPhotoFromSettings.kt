package com.garvibex.app.ui

/**
 * 设置页主动刷新官方图，调用 [AppRuntime.refreshOfficialPhoto] 并传入 true。
 */
internal suspend fun refreshOfficialPhotoFromSettings(runtime: AppRuntime) {
    // Suspends until refreshOfficialPhoto returns; any exception it throws reaches the caller.
    runtime.refreshOfficialPhoto(true)
}
