/*
 * Classifies gear status text as a driving gear and holds the hint text for that case.
 */
package com.garvibex.app

object VehicleDrivingSafetyPolicy {
    const val DRIVING_OPERATION_PROHIBITED_HINT = "为了您的安全，请停车后在操作"

    // D 挡与 R 挡（含数值编码 3 与 1）视为行驶中
    fun isDrivingGear(gearStatus: String?): Boolean {
        // Trimming and uppercasing let " drive " match DRIVE. Null is never driving.
        val normalizedGearStatus = gearStatus?.trim()?.uppercase() ?: return false
        return normalizedGearStatus in setOf(
            "D",
            "D挡",
            "DRIVE",
            "前进",
            "3",
            "R",
            "R挡",
            "REVERSE",
            "倒车",
            "1"
        )
    }
}
