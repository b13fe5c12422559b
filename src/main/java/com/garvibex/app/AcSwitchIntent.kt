package com.garvibex.app

// Rules for how the A/C switch renders against climate telemetry.
object AcSwitchIntent {

    // A remote on/off intent decides the switch. Absent an intent, the car's own
    // telemetry drives it.
    fun shown(remote: Boolean?, intent: Boolean?): Boolean = intent ?: (remote == true)

    // An intent is worth (re)dispatching only when it disagrees with the last one sent.
    fun nextTarget(intent: Boolean?, lastSent: Boolean?): Boolean? {
        val target = intent ?: return null
        // Null when the intent matches lastSent, so the same target is never re-sent; a null
        // lastSent lets any intent through.
        return target.takeIf { it != lastSent }
    }

    // The intent is held until telemetry agrees with it or GIVE_UP_MS has passed.
    fun keep(remote: Boolean?, intent: Boolean?, msSinceIntent: Long): Boolean? = when {
        intent == null -> null
        remote == intent -> null
        // At exactly GIVE_UP_MS the intent is dropped.
        msSinceIntent >= GIVE_UP_MS -> null
        else -> intent
    }

    const val GIVE_UP_MS = 15_000L
}
