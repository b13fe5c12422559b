/*
 * Returns true when the trimmed car type text contains any of four markers, and the Latin markers
 * are matched case-insensitively. Null or blank text returns false.
 */
package com.garvibex.app

object RearSeatComfortPolicy {
    fun supportsRearSeats(carType: String?): Boolean {
        val text = carType?.trim().orEmpty()
        if (text.isBlank()) return false
        return text.contains("C16", ignoreCase = true) ||
            text.contains("6座") ||
            text.contains("7座") ||
            text.contains("6-seat", ignoreCase = true)
    }
}
