/*
 * Enumerates the distinct reasons the device security component can fail to load, initialize or
 * return a device ID. Each reason carries the user-facing message shown for it.
 */
package com.garvibex.app

/**
 * 设备安全组件加载/初始化失败的细分原因，不同原因对应不同的用户提示。
 */
enum class DeviceSecurityFailure(val userMessage: String) {
    NOT_INITIALIZED("设备安全组件尚未初始化，请重新点击登录"),
    /** 当前 ABI 无法加载安全组件 —— x86 模拟器等。 */
    UNSUPPORTED_ABI("当前设备无法加载安全组件（x86 模拟器不支持），登录请在真实 ARM 手机上进行"),
    SDK_LOAD_FAILED("设备安全组件加载失败，请重启应用后重试"),
    SDK_INITIALIZATION_FAILED("设备安全组件初始化失败，请稍后重试"),
    ASSET_INTEGRITY_FAILED("设备安全组件文件校验失败，请重新安装应用"),
    ASSET_READ_ONLY_FAILED("设备安全组件文件保护失败，请重启应用后重试"),
    DEVICE_ID_TIMEOUT("设备安全信息获取超时，请检查网络后重试"),
    DEVICE_ID_EMPTY("设备安全组件未返回有效信息，请稍后重试"),
    DEVICE_ID_REQUEST_FAILED("设备安全信息获取失败，请稍后重试"),
    DEVICE_ID_CANCELLED("设备安全信息获取已取消，请重新点击登录")
}
