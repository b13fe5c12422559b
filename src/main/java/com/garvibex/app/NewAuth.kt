/*
 * Holds a cloud account's tokens and base64 signing key, and round-trips them through JSON, with
 * toJson and fromJson using the same five keys.
 */
package com.garvibex.app

import android.util.Base64
import org.json.JSONObject

/** 新 App 云账号的令牌与签名密钥（base64）。 */
data class NewAuth(
    val accountId: String,
    val accessToken: String,
    val refreshToken: String,
    val signKeyBase64: String,
    val accessTokenExpiresAt: Long
) {
    fun signKey(): ByteArray = Base64.decode(signKeyBase64, Base64.DEFAULT)
    fun toJson() = JSONObject().apply {
        put("accountId", accountId); put("accessToken", accessToken); put("refreshToken", refreshToken)
        put("signKeyBase64", signKeyBase64); put("accessTokenExpiresAt", accessTokenExpiresAt)
    }
    companion object {
        /**
         * Missing keys don't throw: optString gives empty text and optLong gives 0, so an absent
         * expiry reads as 0.
         */
        fun fromJson(o: JSONObject) = NewAuth(
            o.optString("accountId"), o.optString("accessToken"), o.optString("refreshToken"),
            o.optString("signKeyBase64"), o.optLong("accessTokenExpiresAt"))
    }
}
