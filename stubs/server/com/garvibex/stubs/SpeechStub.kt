// Stand-in Baidu speech service (token endpoint and short speech recognition): a plain server that keeps one app's keys.
package com.garvibex.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

/**
 * Hands out a token for the one app's API Key / Secret Key and transcribes the audio sent with a valid
 * token. This stand-in "hears" the text that a run carries in its audio: the transcript is the PCM with
 * its silent (zero) bytes dropped, read as UTF-8; audio that is all silence gets the service's
 * speech-quality error. [start] registers the paths on [StubHost] and points `garvibex.host` at it.
 */
object SpeechStub {
    const val API_KEY = "asr-app-key"
    const val SECRET_KEY = "asr-app-secret"
    private val tokens = HashSet<String>()

    fun start(): String {
        StubHost.route("/oauth/2.0/token") { ex ->
            val q = StubHost.query(ex)
            val (code, json) = when {
                q["grant_type"] != "client_credentials" ->
                    400 to JSONObject().put("error", "unsupported_grant_type").put("error_description", "The authorization grant type is not supported")
                q["client_id"] != API_KEY ->
                    401 to JSONObject().put("error", "invalid_client").put("error_description", "unknown client id")
                q["client_secret"] != SECRET_KEY ->
                    401 to JSONObject().put("error", "invalid_client").put("error_description", "Client authentication failed")
                else -> 200 to JSONObject().put("access_token", newToken()).put("expires_in", 2_592_000)
            }
            StubHost.reply(ex, code, json.toString())
        }
        StubHost.route("/server_api") { ex ->
            StubHost.reply(ex, 200, recognize(JSONObject(StubHost.body(ex))).toString())
        }
        return StubHost.use()
    }

    @Synchronized
    private fun newToken(): String = UUID.randomUUID().toString().also { tokens += it }

    @Synchronized
    private fun known(token: String) = token in tokens

    private fun recognize(req: JSONObject): JSONObject {
        fun error(no: Int, msg: String) = JSONObject().put("err_no", no).put("err_msg", msg)
        if (!known(req.optString("token"))) return error(3302, "authentication failed.")
        if (req.optString("format") != "pcm" || req.optInt("rate") != 16_000 || req.optInt("channel") != 1) {
            return error(3300, "param error.")
        }
        val speech = runCatching { Base64.getDecoder().decode(req.optString("speech")) }.getOrNull()
        if (speech == null || speech.size != req.optInt("len", -1)) return error(3300, "speech length error.")
        val heard = speech.filter { it != 0.toByte() }.toByteArray().toString(Charsets.UTF_8).trim()
        if (heard.isEmpty()) return error(3301, "speech quality error.")
        return error(0, "success.").put("sn", UUID.randomUUID().toString()).put("result", JSONArray().put(heard))
    }
}
