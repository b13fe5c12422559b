/*
 * Thrown to hand a pending GeetestChallenge to the caller, with a default message.
 */
package com.garvibex.app

class GeetestChallengeRequiredException(
    val challenge: GeetestChallenge,
    override val message: String = "需完成安全验证",
) : Exception(message)
