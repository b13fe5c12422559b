/*
 * Makes two HTTPS calls: a client-credentials token request, and a JSON speech request carrying
 * Base64 PCM. recognize gets its token from tokenFor, which reuses the single cached token only
 * for the same key pair and only before its shortened expiry. Both requests go through post, which
 * turns transport or parse errors into IOException with readable text. checkCredentials and
 * recognize catch those errors and return text instead of throwing.
 */
package com.garvibex.app.journal

import android.util.Base64
import com.garvibex.app.viaHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * 百度短语音识别（REST）：用用户自己的 API Key / Secret Key 换令牌，再把 16k 单声道 PCM 发去转文字。
 * 令牌按 Key 缓存到过期前；换了 Key 就 [forgetToken]。
 */
object BaiduAsr {
    private const val TOKEN_URL = "https://aip.baidubce.com/oauth/2.0/token"
    private const val ASR_URL = "https://vop.baidu.com/server_api"
    private const val CUID = "garvibex-journal"
    // 1537：普通话（支持简单的英文识别）
    private const val DEV_PID = 1537

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * keys joins both keys with a newline, so a change to either one misses the cache.
     */
    private class Token(val keys: String, val value: String, val expiresAt: Long)

    /**
     * Volatile makes a token written on one IO thread visible to the others.
     */
    @Volatile private var token: Token? = null

    fun forgetToken() {
        token = null
    }

    /** 用这对 Key 换一次令牌：通过返回 null，否则返回失败原因。 */
    suspend fun checkCredentials(apiKey: String, secretKey: String): String? = withContext(Dispatchers.IO) {
        // Clearing the cache forces a real token request, so a cached token cannot hide bad keys.
        forgetToken()
        try {
            tokenFor(apiKey, secretKey)
            null
        } catch (e: IOException) {
            e.message ?: "校验失败"
        }
    }

    /** 识别 16k 单声道 16bit PCM。 */
    suspend fun recognize(pcm: ByteArray, apiKey: String, secretKey: String): AsrReply = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("format", "pcm")
                .put("rate", 16_000)
                .put("channel", 1)
                .put("cuid", CUID)
                .put("dev_pid", DEV_PID)
                .put("token", tokenFor(apiKey, secretKey))
                .put("speech", Base64.encodeToString(pcm, Base64.NO_WRAP))
                .put("len", pcm.size)
            val json = post(ASR_URL, body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            // A missing err_no reads as -1, so a reply without it counts as an error.
            val errNo = json.optInt("err_no", -1)
            // Only the first candidate in result is used, trimmed.
            val text = json.optJSONArray("result")?.optString(0).orEmpty().trim()
            when {
                // Shows err_msg followed by the numeric code in parentheses.
                errNo != 0 -> AsrReply(error = "${json.optString("err_msg")}（$errNo）")
                text.isEmpty() -> AsrReply(error = "没有识别出文字")
                else -> AsrReply(text = text)
            }
        } catch (e: IOException) {
            // This also catches token failures, because tokenFor throws IOException.
            AsrReply(error = e.message ?: "识别请求失败")
        }
    }

    private fun tokenFor(apiKey: String, secretKey: String): String {
        val keys = "$apiKey\n$secretKey"
        // The return inside let exits tokenFor with the cached value.
        token?.let { if (it.keys == keys && it.expiresAt > System.currentTimeMillis()) return it.value }
        val url = TOKEN_URL + "?grant_type=client_credentials" +
            "&client_id=" + URLEncoder.encode(apiKey, "UTF-8") +
            "&client_secret=" + URLEncoder.encode(secretKey, "UTF-8")
        // The credentials travel in the query string, and the POST body is empty.
        val json = post(url, ByteArray(0).toRequestBody())
        val value = json.optString("access_token")
        if (value.isBlank()) {
            throw IOException("Key 不对：" + json.optString("error_description").ifBlank { json.optString("error", "拿不到令牌") })
        }
        // 提前一天当作过期
        val expiresAt = System.currentTimeMillis() + (json.optLong("expires_in", 0L) - 86_400L).coerceAtLeast(0L) * 1000L
        // Example: expires_in of 2592000 s minus 86400 leaves 2505600 s of reuse. Any expires_in
        // under one day clamps to 0, so the token counts as expired at once and is fetched again
        // on the next call.
        token = Token(keys, value, expiresAt)
        return value
    }

    private fun post(url: String, body: RequestBody): JSONObject {
        val request = Request.Builder().url(viaHost(url)).post(body).build()
        val text = try {
            // HTTP status is not checked, so an error body is still handed on for JSON parsing.
            client.newCall(request).execute().use { it.body?.string().orEmpty() }
        } catch (e: IOException) {
            // Rethrown as IOException with readable text, so the callers' single catch covers
            // network failures.
            throw IOException("连不上百度语音：${e.message}")
        }
        return try {
            JSONObject(text)
        } catch (_: Exception) {
            // Non-JSON replies also become IOException, for the same single catch in the callers.
            throw IOException("百度语音返回了看不懂的内容")
        }
    }
}
