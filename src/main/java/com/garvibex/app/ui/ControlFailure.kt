/*
 * Maps a failed vehicle-control attempt to a ControlHint holding user-facing text, a short label
 * and optionally a fix action. of checks for NeedPinException first, then hands the exception
 * message to ofMessage, which tests keyword groups in a fixed order so the first match wins. A
 * separate boolean in its own SharedPreferences file marks an expired session. awaitRelogin polls
 * that flag until it is cleared and then re-renders the widget.
 */
package com.garvibex.app.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * 控车失败分诊 —— 把「失败原因」映射成给用户的短文案 + 建议动作。
 *
 * - 仅明确的登录/鉴权失败才让用户重登录；
 * - 其它原因如实说明现象、建议等待重试 / 检查网络。
 *
 * 判定以 [NeedPinException] 为先，再按失败文案里的关键字分型。
 */
object ControlFailure {

    // ---- 已知失败类型的静态文案（纯数据） ----

    internal val HINT_RELOGIN = ControlHint(
        message = "登录已失效，正在打开图个吉利，请重新登录",
        short = "登录已失效",
        action = ControlFix.RELOGIN,
    )

    internal val HINT_PIN = ControlHint(
        message = "还没设置控车密码，正在打开图个吉利",
        short = "未设密码",
        action = ControlFix.OPEN_PIN,
    )

    internal val HINT_NO_VEHICLE = ControlHint(
        message = "还没选择车辆，正在打开图个吉利",
        short = "未选车辆",
        action = ControlFix.OPEN_APP,
    )

    internal val HINT_OFFLINE = ControlHint(
        message = "车辆不在线，请稍后再试；多次失败请上车唤醒车机",
        short = "车辆离线",
    )

    internal val HINT_NO_RESPONSE = ControlHint(
        message = "车辆没有响应，稍后重试；多次失败请检查车机信号",
        short = "未响应",
    )

    private val HINT_BUSY = ControlHint(
        message = "操作太频繁，等几秒再试",
        short = "太频繁",
    )

    internal val HINT_NETWORK = ControlHint(
        message = "网络不太好，请检查手机网络后重试",
        short = "网络异常",
    )

    internal val HINT_FALLBACK = ControlHint(
        message = "指令没发出去，请稍后重试",
        short = "执行失败",
    )

    // ---- 鉴权硬错关键字（就此一类才判重登录） ----
    private val AUTH_WORDS = listOf(
        "未登录", "未完成网关登录", "信息校验失败", "第三方token失效", "鉴权失败", "认证失败",
        "登录已失效", "登录失效", "登录过期", "登录超时", "重新登录", "登录状态",
        "unauthorized", "invalid_grant",
    )
    /**
     * Matches 401 or 403 only when it is not part of a longer number: "HTTP 401" matches, "14010"
     * does not.
     */
    private val AUTH_CODE = Regex("(?<![0-9])40[13](?![0-9])")
    private val TOKEN_BAD = listOf("失效", "过期", "无效", "expired", "invalid")

    // ---- 网络/连接层关键字 ----
    private val NETWORK_WORDS = listOf(
        "unable to resolve host", "no address associated with hostname",
        "failed to connect", "connection reset", "unexpected end of stream",
        "network is unreachable", "ssl", "连接被中断", "网络",
    )

    /** 按异常分型：[NeedPinException] 直接判未设密码，其余按异常文案分型。 */
    fun of(e: Throwable?): ControlHint {
        if (e is NeedPinException) return HINT_PIN
        return ofMessage(e?.message)
    }

    /** 按失败文案分型；空文案视为车辆未响应。 */
    fun ofMessage(raw: String?): ControlHint {
        val msg = raw?.trim().orEmpty()
        if (msg.isEmpty()) return HINT_NO_RESPONSE
        // m is the lowercased copy used for case-insensitive checks, while the PIN and vehicle
        // checks use msg, so their keywords must match exactly. Order matters: "登录超时" is in the
        // auth words, so it returns RELOGIN before the timeout rule is reached.
        val m = msg.lowercase()

        // 明确的登录 / 鉴权失败 → 重登录
        if (isAuthFailure(m)) return HINT_RELOGIN

        // 未设控车密码 → 打开图个吉利
        if (msg.contains("控车密码") || msg.contains("4 位")) return HINT_PIN

        // 未选车辆 → 打开图个吉利
        if (msg.contains("选择车辆") || msg.contains("车辆 VIN")) return HINT_NO_VEHICLE

        // 车端不在线
        if (m.contains("不在线") || m.contains("离线") || m.contains("offline")) return HINT_OFFLINE

        // 限频
        if (m.contains("繁忙") || m.contains("频繁") || m.contains("busy")) return HINT_BUSY

        // 超时类
        if (m.contains("timeout") || m.contains("timed out") || m.contains("超时")) return HINT_NO_RESPONSE

        // 网络/连接层异常
        if (isNetworkFailure(m)) return HINT_NETWORK

        // 兜底：后端给出了可读原因就如实带上；否则只给通用文案。
        val reason = serverReason(msg)
        // Only when serverReason yields text is that text embedded in a new hint; otherwise the
        // shared fallback hint is returned.
        return if (reason != null) {
            ControlHint(
                message = "未完成：${reason}，稍后重试",
                short = "未完成",
            )
        } else {
            HINT_FALLBACK
        }
    }

    internal fun isAuthFailure(lowered: String): Boolean {
        if (AUTH_WORDS.any { lowered.contains(it) }) return true
        if (AUTH_CODE.containsMatchIn(lowered)) return true
        // Once the message mentions token, the result is decided here: "token expired" gives true,
        // "token refreshed" gives false.
        if (lowered.contains("token")) return TOKEN_BAD.any { lowered.contains(it) }
        return false
    }

    /**
     * These are plain substring tests, so "ssl" matches any message that contains those letters
     * anywhere.
     */
    private fun isNetworkFailure(lowered: String): Boolean = NETWORK_WORDS.any { lowered.contains(it) }

    // ---- 会话失效持久标记，存放在独立的 prefs 文件中 ----
    private const val PREFS = "control_health"
    private const val KEY_EXPIRED = "session_expired"

    fun markSessionExpired(context: Context) {
        prefs(context).edit().putBoolean(KEY_EXPIRED, true).apply()
    }

    fun clearSessionExpired(context: Context) {
        // Removing the key rather than writing false makes isSessionExpired fall back to its
        // default of false.
        prefs(context).edit().remove(KEY_EXPIRED).apply()
    }

    fun isSessionExpired(context: Context): Boolean = prefs(context).getBoolean(KEY_EXPIRED, false)

    /** 等用户在 App 里重新登录（标记被清除）后重画小组件；最多等 10 分钟。 */
    suspend fun awaitRelogin(context: Context) {
        // The deadline is 10 × 60,000 = 600,000 ms from now.
        val until = System.currentTimeMillis() + 10 * 60_000L
        while (isSessionExpired(context)) {
            // Past the deadline it returns without re-rendering; otherwise it re-reads the flag
            // once per second.
            if (System.currentTimeMillis() > until) return
            kotlinx.coroutines.delay(1_000)
        }
        // Any exception thrown while rendering is swallowed, so the caller never sees it.
        runCatching { com.garvibex.app.widget.VehicleWidget.render(context.applicationContext) }
    }

    /**
     * Uses the application context, so every caller reads and writes the same prefs file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
