package com.garvibex.app

/** 外观模式：跟随系统 / 固定浅色 / 固定深色。按常量名存偏好。 */
enum class AppearanceMode(val lockedDark: Boolean?) {
    SYSTEM(null),
    LIGHT(false),
    DARK(true);

    companion object {
        /** 认不出的值按跟随系统处理。 */
        fun fromPreference(value: String?): AppearanceMode = entries.firstOrNull { it.name == value } ?: SYSTEM
    }
}
