package com.garvibex.app.ui

/** 单条检查项。 */
data class HealthCheckItem(
    val title: String,
    val detail: String,
    val level: HealthLevel,
    val fixCommand: String? = null,
    val fixLabel: String? = null,
)
