/*
 * Carries the captcha ids and risk type along with the phone number and SMS code.
 */
package com.garvibex.app

data class GeetestChallenge(
    val captchaId: String,
    val riskType: String,
    val requestId: String,
    val phone: String,
    val smsCode: String,
)
