/*
 * Four states of the Bluetooth key that pick the status card's look.
 */
package com.garvibex.app.ui

/** 蓝牙钥匙总状态（状态卡的颜色与标题）。 */
enum class BleKeyStatus {
    UNAVAILABLE,
    UNBOUND,
    STANDBY,
    ACTIVE,
}
