/*
 * Predicts comfort-control state after a command is sent, before the car reports it. targetOf
 * turns a command name into a Pending entry holding the state field, the target level and a
 * timestamp. merge overlays each unexpired, unconfirmed Pending onto a CarStatus. It returns the
 * adjusted status together with the entries it overlaid, which are the ones still outstanding.
 * actualLevel reads a field's current level so merge can tell when the car has caught up.
 */
package com.garvibex.app.ui

object ComfortOptimistic {
    /**
     * In merge, a pending entry whose age relative to now reaches this many milliseconds is
     * dropped without overlay, whether or not it was confirmed.
     */
    const val WINDOW_MS = 25_000L

    const val DRIVER_HEAT = "driverSeatHeating"
    const val DRIVER_VENT = "driverSeatVentilation"
    const val PASSENGER_HEAT = "passengerSeatHeating"
    const val PASSENGER_VENT = "passengerSeatVentilation"
    const val LEFT_REAR_HEAT = "leftRearSeatHeating"
    const val RIGHT_REAR_HEAT = "rightRearSeatHeating"
    const val LEFT_REAR_VENT = "leftRearSeatVentilation"
    const val RIGHT_REAR_VENT = "rightRearSeatVentilation"
    const val STEERING = "steeringWheelHeating"
    const val MIRROR = "rearviewMirrorHeating"

    /**
     * field holds one of the constants above, level the target value, and at the now value given
     * to targetOf.
     */
    data class Pending(val field: String, val level: Int, val at: Long)

    data class Merged(val status: CarStatus, val pending: List<Pending>)

    /** Which state field a command writes to, and the target level. */
    fun targetOf(commandName: String, now: Long): Pending? {
        /**
         * Seat prefixes need a trailing underscore, while steering and mirror match with or
         * without one; any other name returns null.
         */
        val field = when {
            commandName.startsWith("driverSeatHeating_") -> DRIVER_HEAT
            commandName.startsWith("driverSeatVentilation_") -> DRIVER_VENT
            commandName.startsWith("passengerSeatHeating_") -> PASSENGER_HEAT
            commandName.startsWith("passengerSeatVentilation_") -> PASSENGER_VENT
            commandName.startsWith("leftRearSeatHeating_") -> LEFT_REAR_HEAT
            commandName.startsWith("leftRearSeatVentilation_") -> LEFT_REAR_VENT
            commandName.startsWith("rightRearSeatHeating_") -> RIGHT_REAR_HEAT
            commandName.startsWith("rightRearSeatVentilation_") -> RIGHT_REAR_VENT
            commandName.startsWith("steeringWheelHeating") -> STEERING
            commandName.startsWith("rearviewMirrorHeating") -> MIRROR
            else -> return null
        }
        val level = when (field) {
            // The mirror is two-state: a name ending "_off" or "_0" gives 0, anything else gives
            // 1.
            MIRROR -> if (commandName.endsWith("_off") || commandName.endsWith("_0")) 0 else 1
            STEERING -> when {
                commandName.endsWith("_off") -> 0
                // For steering, "_on" means 2, and a numeric suffix is clamped to 0..2, so
                // "steeringWheelHeating_5" gives 2.
                commandName.endsWith("_on") -> 2
                else -> commandName.suffix().coerceIn(0, 2)
            }
            else -> commandName.suffix().coerceIn(0, 3)
        }
        return Pending(field, level, now)
    }

    /**
     * Text after the last underscore is parsed as a number; non-numeric text gives 1 for "_on" and
     * 0 otherwise, so "driverSeatHeating_on" gives 1 and "_off" gives 0.
     */
    private fun String.suffix(): Int =
        substringAfterLast('_').toIntOrNull() ?: if (endsWith("_on")) 1 else 0

    /** Drop expired/confirmed pendings and overlay unconfirmed levels onto [status]. */
    fun merge(status: CarStatus, pending: List<Pending>, now: Long): Merged {
        // With no pending entries, the status and the list come back unchanged.
        if (pending.isEmpty()) return Merged(status, pending)
        var heat = status.seatHeating
        var vent = status.seatVentilation
        var steering = status.steeringWheelHeating
        var mirror = status.rearviewMirrorHeating
        val remaining = mutableListOf<Pending>()
        for (p in pending) {
            // Example: with at = 1000 and now = 26000, the age is 25000, so the entry is dropped.
            if (now - p.at >= WINDOW_MS) continue
            // Already confirmed against actual state -> drop without overlay.
            val actualLevel = actualLevel(heat, vent, steering, mirror, p.field)
            // A matched entry is neither overlaid nor kept; a null actual level never matches.
            if (actualLevel == p.level) continue
            when (p.field) {
                // A missing SeatLevels starts from SeatLevels() before the one seat is set.
                DRIVER_HEAT -> heat = (heat ?: SeatLevels()).copy(driver = p.level)
                PASSENGER_HEAT -> heat = (heat ?: SeatLevels()).copy(passenger = p.level)
                LEFT_REAR_HEAT -> heat = (heat ?: SeatLevels()).copy(leftRear = p.level)
                RIGHT_REAR_HEAT -> heat = (heat ?: SeatLevels()).copy(rightRear = p.level)
                DRIVER_VENT -> vent = (vent ?: SeatLevels()).copy(driver = p.level)
                PASSENGER_VENT -> vent = (vent ?: SeatLevels()).copy(passenger = p.level)
                LEFT_REAR_VENT -> vent = (vent ?: SeatLevels()).copy(leftRear = p.level)
                RIGHT_REAR_VENT -> vent = (vent ?: SeatLevels()).copy(rightRear = p.level)
                STEERING -> steering = p.level
                // Level 0 gives false, and any higher level gives true.
                MIRROR -> mirror = p.level > 0
                else -> continue
            }
            // Only overlaid entries are returned as still pending.
            remaining += p
        }
        // copy keeps every other CarStatus field as it was reported.
        return Merged(
            status.copy(
                seatHeating = heat,
                seatVentilation = vent,
                steeringWheelHeating = steering,
                rearviewMirrorHeating = mirror,
            ),
            remaining,
        )
    }

    private fun actualLevel(
        heat: SeatLevels?,
        vent: SeatLevels?,
        steering: Int?,
        mirror: Boolean?,
        field: String,
    ): Int? = when (field) {
        DRIVER_HEAT -> heat?.driver
        PASSENGER_HEAT -> heat?.passenger
        LEFT_REAR_HEAT -> heat?.leftRear
        RIGHT_REAR_HEAT -> heat?.rightRear
        DRIVER_VENT -> vent?.driver
        PASSENGER_VENT -> vent?.passenger
        LEFT_REAR_VENT -> vent?.leftRear
        RIGHT_REAR_VENT -> vent?.rightRear
        STEERING -> steering
        // The mirror flag maps to 1 or 0 so it can be compared with the pending level.
        MIRROR -> mirror?.let { if (it) 1 else 0 }
        else -> null
    }
}
