package com.garvibex.app.geely

/**
 * 行车记录仪完整状态。
 */
data class DvrStatus(
    val micOn: Boolean? = null,         // 录音开关
    val recording: Boolean? = null,     // 录像开关
    val totalBytes: Long = 0,           // 总容量（字节）
    val freeBytes: Long = 0,            // 剩余容量（字节）
    val usedNormal: Long = 0,           // 普通录像用量（字节）
    val usedEvent: Long = 0,            // 事件录像用量（字节）
    val usedPhoto: Long = 0,            // 照片用量（字节）
    val firmware: String = "",          // 主固件版本
    val soc: String = "",               // SoC 版本
    val mcu: String = "",               // MCU 版本
    val raw: Map<String, String> = emptyMap(),
)
