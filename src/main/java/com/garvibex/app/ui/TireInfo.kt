package com.garvibex.app.ui

/** 单个轮胎的状态。pressure/temperature 可为 null。 */
data class TireInfo(
    val position: String,
    val pressure: String?,
    val temperature: String?,
    val warning: Boolean,
)
