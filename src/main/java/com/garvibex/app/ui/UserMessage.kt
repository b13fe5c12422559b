/*
 * Turns an exception or raw error text into a short message for the user. of passes the exception
 * message to ofMessage, which tests in order: empty text, an auth failure via ControlFailure,
 * network phrases, timeouts, a server reason from serverReason, and plain Chinese text. Anything
 * else gets the caller's fallback. serverReason reuses isPlainChinese, so a server message must
 * pass the same filter as plain text.
 */
package com.garvibex.app.ui

/**
 * 异常转给用户看的人话。
 *
 * 能识别成"网络连不上 / 超时 / 登录过期 / 服务端原因 / 就是一句中文提示"的就给人话；
 * 其它一律落到调用方给的兜底文案，不把原始异常文本当提示语展示。
 */
object UserMessage {

    /** 兜底文案：拿不准原因时给用户看的提示。 */
    const val FALLBACK = "操作没成功，请稍后重试"

    /** 从异常里提取给用户看的提示。 */
    fun of(error: Throwable?, fallback: String = FALLBACK): String =
        ofMessage(error?.message, fallback)

    /** 基于原始文案做同样的收口。 */
    fun ofMessage(raw: String?, fallback: String = FALLBACK): String {
        // Null and whitespace-only input both end up empty here and return the fallback.
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return fallback
        val lower = text.lowercase()

        // 会话失效：单独给一句能指路的话
        if (ControlFailure.isAuthFailure(lower)) return "登录已过期，请到「我的」重新登录"

        // 网络层：英文堆栈一律不外露，换成"网络"这句人话
        if (NETWORK_WORDS.any { lower.contains(it) }) return "连不上服务器，请检查手机网络后重试"
        // Order matters: "SocketTimeoutException" already matched the network word "sockettimeout"
        // above, so it gets the network message, not this one.
        if (lower.contains("timeout") || lower.contains("timed out") || text.contains("超时")) {
            return "请求超时了，稍后会自动重试"
        }

        // 服务端给的原因优先；其次是不带技术词的中文提示，取首行截断后直接用
        serverReason(text)?.let { return it }
        // isPlainChinese caps text at 80 characters, so cutting to 60 only changes a first line of
        // 61 to 80 characters.
        if (isPlainChinese(text)) return text.lines().first().take(MAX_LEN)

        return fallback
    }

    /** 判定一段文案是不是能直接给用户看的中文人话。 */
    fun isPlainChinese(text: String): Boolean {
        if (text.length > 80) return false
        // 带结构化片段的多半是原始响应/异常，不直接外露
        if (text.any { it == '{' || it == '}' || it == '[' || it == ']' }) return false
        val lower = text.lowercase()
        if (TECH_WORDS.any { lower.contains(it) }) return false
        // Needs at least one CJK ideograph in U+4E00–U+9FFF, so an English-only message returns
        // false.
        return text.any { it.code in 0x4E00..0x9FFF }
    }

    /** 技术词：出现就视为不适合给用户看。 */
    private val TECH_WORDS = listOf(
        "token", "signparam", "signkey", "signalmap", "accesstoken", "json", "http", "exception",
        "stacktrace", "traceback", "null", "undefined", "code=", "\"code\"", "errno", "ssl",
        "socket", "unable to", "failed", "unknownhost", "vin=", "oppwd=", "carvin=",
        "java.", "kotlin.", "gateway", "response"
    )

    /** 客户端/系统级网络层英文报错：出现就换成网络提示。 */
    private val NETWORK_WORDS = listOf(
        "unable to resolve host", "no address associated with hostname", "failed to connect",
        "connection reset", "unexpected end of stream", "network is unreachable", "connectexception",
        "sockettimeout", "unknownhostexception", "network is down", "broken pipe"
    )

    private const val MAX_LEN = 60
}

/** 服务端给的原因：失败文案里带着响应体时，取其中 message/msg 字段的中文人话；取不到为 null。 */
internal fun serverReason(text: String): String? =
    Regex("\"(?:message|msg)\"\\s*:\\s*\"([^\"]+)\"").find(text)?.groupValues?.get(1)?.trim()
        ?.takeIf { UserMessage.isPlainChinese(it) }
