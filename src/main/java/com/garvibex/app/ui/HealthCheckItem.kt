package com.garvibex.app.ui

/** 单条检查项。 */
data class HealthCheckItem(
    val title: String,
    val detail: String,
    val level: HealthLevel,
    val actionCommand: String? = null,
    val actionLabel: String? = null,
)
