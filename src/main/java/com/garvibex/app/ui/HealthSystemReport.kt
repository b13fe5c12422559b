package com.garvibex.app.ui

/** 一个电器系统 = 一个可折叠手风琴。 */
data class HealthSystemReport(
    val name: String,
    val statusText: String,
    val level: HealthLevel,
    val items: List<HealthCheckItem>,
) {
    /** 异常系统默认展开。 */
    val defaultExpanded: Boolean get() = level != HealthLevel.GOOD
}
