/*
 * Builds the captcha page URL on ApiConfig.HOST and posts the captcha result and login data as
 * JSON through GeelyHttp. The flow is captchaUrl, then validateCaptcha, whose returned lot number
 * feeds login. Both network methods catch every exception and return a plain value instead of
 * throwing.
 */
package com.garvibex.app.geely

import com.garvibex.app.GeetestCaptchaResult
import org.json.JSONObject

/**
 * 吉利账号登录：安全验证页地址、验证结果的二次校验、账号密码登录。
 * 都是阻塞网络调用（captchaUrl 除外），不要在主线程调用。
 */
object GeelyAuth {
    private const val PATH_CAPTCHA_PAGE = "/h5/captcha/index.html"
    private const val PATH_CAPTCHA_VERIFY = "/ms-user-auth/api/v1.0/captcha/verify"
    private const val PATH_LOGIN = "/ms-user-auth/api/v1.0/auth/login"

    /** CaptchaActivity 打开的极验页面。 */
    fun captchaUrl(): String = ApiConfig.HOST + PATH_CAPTCHA_PAGE

    /** 把极验页面回传的结果交云端校验；通过返回 lot_number，未通过或出错返回 ""。 */
    fun validateCaptcha(payload: JSONObject): String = runCatching {
        // If the page payload cannot be parsed, runCatching catches the error and the method
        // returns the empty result.
        val c = GeetestCaptchaResult.fromValidateJson(payload.toString(), "")
        val r = GeelyHttp.call(ApiConfig.HOST + PATH_CAPTCHA_VERIFY, body = JSONObject().apply {
            put("lot_number", c.lotNumber)
            put("pass_token", c.passToken)
            put("gen_time", c.genTime)
            put("captcha_output", c.captchaOutput)
        })
        // Success means code "0" in the reply. The lot number returned comes from the page
        // payload, not from the reply.
        if (GeelyHttp.ok(r)) c.lotNumber else ""
    }.getOrDefault("")

    /** 账号 + 密码 + 已校验的 lot 登录；返回云端原始应答，网络出错时只带 message。 */
    fun login(account: String, password: String, lot: String): JSONObject = runCatching {
        // The reply is returned whatever its code, so callers must check it themselves, for
        // example with GeelyHttp.ok.
        GeelyHttp.call(ApiConfig.HOST + PATH_LOGIN, body = JSONObject().apply {
            put("account", account)
            put("password", password)
            put("lotNumber", lot)
            put("deviceId", DeviceId.id())
        })
    }.getOrElse { JSONObject().put("message", "网络异常：${it.message}") }
}
