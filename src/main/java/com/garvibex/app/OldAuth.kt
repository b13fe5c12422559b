/*
 * Holds an account's token and refresh token with the token's lifetime, computes when it expires,
 * and converts to and from JSON under the same five keys; missing keys read back as empty strings
 * or 0.
 */
package com.garvibex.app

import org.json.JSONObject

data class OldAuth(
    val accountId: String,
    val token: String,
    val refreshToken: String,
    val tokenExpired: String,
    val tokenObtainedAt: Long
) {
    fun expiresAt(): Long {
        // tokenExpired is taken as seconds, and a missing, non-numeric or non-positive value gives
        // 0. For example, obtained at 1,000,000 with "3600" gives 1,000,000 + 3,600,000 =
        // 4,600,000.
        val ttl = tokenExpired.toLongOrNull()?.takeIf { it > 0 } ?: return 0L
        return tokenObtainedAt + ttl * 1000
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("accountId", accountId)
        put("token", token)
        put("refreshToken", refreshToken)
        put("tokenExpired", tokenExpired)
        put("tokenObtainedAt", tokenObtainedAt)
    }

    companion object {
        fun fromJson(o: JSONObject): OldAuth = OldAuth(
            accountId = o.optString("accountId"),
            token = o.optString("token"),
            refreshToken = o.optString("refreshToken"),
            tokenExpired = o.optString("tokenExpired"),
            tokenObtainedAt = o.optLong("tokenObtainedAt")
        )
    }
}
