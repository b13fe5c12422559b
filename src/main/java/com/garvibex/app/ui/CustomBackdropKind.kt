package com.garvibex.app.ui

/**
 * 用户自定义背景的种类。每种对应 filesDir/custom_backdrop/ 下一个固定文件名：
 * - [WALLPAPER_DAY] / [WALLPAPER_NIGHT]：自定义的壁纸图；
 * - [OWNERSHIP]：自定义的归属页背景。
 */
enum class CustomBackdropKind(val fileName: String, val maxSide: Int) {
    /**
     * fileName is the on-disk name that CustomBackdropStore reads and writes by, so renaming it
     * orphans images saved earlier.
     */
    WALLPAPER_DAY("wallpaper_day.jpg", 1080),
    WALLPAPER_NIGHT("wallpaper_night.jpg", 1080),
    OWNERSHIP("ownership_backdrop.jpg", 1080);

    /** 是否为壁纸图（除 [OWNERSHIP] 外都是）。 */
    val isWallpaper: Boolean get() = this != OWNERSHIP
}
