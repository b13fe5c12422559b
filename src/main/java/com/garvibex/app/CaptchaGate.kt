package com.garvibex.app

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Bridges a suspending caller with CaptchaActivity's result. */
object CaptchaGate {
    private var pending: CompletableDeferred<String?>? = null

    /** Opens the captcha screen and suspends until it returns (or times out). */
    suspend fun request(context: Context): String? {
        val d = CompletableDeferred<String?>()
        synchronized(this) {
            // A newer request replaces the older one, which returns null like a cancellation.
            pending?.complete(null)
            pending = d
        }
        // NEW_TASK lets a non-Activity context start the screen.
        withContext(Dispatchers.Main) {
            context.startActivity(
                Intent(context, CaptchaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // Waits at most 180,000 ms (three minutes); a timeout returns null like a cancellation.
        val result = withTimeoutOrNull(3 * 60_000L) { d.await() }
        synchronized(this) { if (pending === d) pending = null }
        return result
    }

    fun complete(payloadJson: String?) {
        // Only the first completion counts; later ones are ignored.
        synchronized(this) { pending }?.let { if (!it.isCompleted) it.complete(payloadJson) }
    }
}
