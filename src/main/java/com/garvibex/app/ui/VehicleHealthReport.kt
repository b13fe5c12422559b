/*
 * Immutable data class bundling a health score, summary, level, per-system reports and attention
 * items.
 */
package com.garvibex.app.ui

data class VehicleHealthReport(
    val score: Int,
    val summary: String,
    val level: HealthLevel,
    val systems: List<HealthSystemReport>,
    val attentionItems: List<HealthCheckItem>
)
