package com.garvibex.app.ui

import com.garvibex.app.LeapmotorApi

internal class AppRuntimeVerifyAndSavePin(
    private val pin: String,
    private val runtime: AppRuntime,
) {
    fun execute(): Boolean {
        // Only exactly four digits reach the server; anything else fails locally.
        if (!pin.matches(Regex("\\d{4}"))) {
            return false
        }
        val ok = LeapmotorApi(runtime.session).verifyOperatePassword(pin)
        // The PIN is stored only after the server accepts it.
        if (ok) {
            runtime.sessionStore.saveOpPassword(pin)
        }
        return ok
    }
}
