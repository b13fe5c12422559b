/*
 * Holds the fields of a Geetest second-step validation, taken from a JSON string and paired with
 * the caller's request id.
 */
package com.garvibex.app

import org.json.JSONObject

/** 极验二次验证的结果数据 */
data class GeetestCaptchaResult(
    val lotNumber: String,
    val passToken: String,
    val genTime: String,
    val captchaOutput: String,
    val requestId: String,
) {
    companion object {
        /**
         * Missing keys become empty strings through optString, while malformed JSON makes the
         * JSONObject constructor throw.
         */
        fun fromValidateJson(jsonStr: String, requestId: String): GeetestCaptchaResult {
            val json = JSONObject(jsonStr)
            return GeetestCaptchaResult(
                lotNumber = json.optString("lot_number"),
                passToken = json.optString("pass_token"),
                genTime = json.optString("gen_time"),
                captchaOutput = json.optString("captcha_output"),
                requestId = requestId,
            )
        }
    }
}
