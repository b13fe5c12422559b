/*
 * Reduces raw vehicle flags to a HomeStatusView made of a headline and ordered status tokens.
 * build turns the lock flag into a token and collects tokens for AC, window, trunk and sunshade
 * when each is true. It drops the token whose topic matches flashTopic, then arranges the result
 * around the driving badge if there is one, or around the lock state if not. acText supplies the
 * wording of the AC token.
 */
package com.garvibex.app.ui

import com.garvibex.app.DrivingBadge
import java.util.Locale

/**
 * 车辆当前状态汇总，返回数据模型 [HomeStatusView]。
 *
 * [flashText] / [flashTopic] 把刚完成的动作结果合入汇总条：同 topic 的状态文字让位给它，
 * topic 为 lock 时不再显示锁态。null 即不 flash。
 */
object HomeStatusLines {

    fun build(
        badge: DrivingBadge?,
        locked: Boolean?,
        acOn: Boolean?,
        acTemp: String?,
        windowOpen: Boolean?,
        trunkOpen: Boolean?,
        sunshadeOpen: Boolean?,
        flashText: String? = null,
        flashTopic: String? = null
    ): HomeStatusView {
        val lockTone = when (locked) {
            true -> StatusToken("已上锁")
            false -> StatusToken("已解锁", StatusEmphasis.ALERT)
            null -> StatusToken("锁车未知", StatusEmphasis.MUTED)
        }
        // The filter looks only at flashTopic, so a matching token is dropped even when flashText
        // is null.
        val trend = buildList {
            if (acOn == true) add(StatusToken(acText(acTemp)))
            if (windowOpen == true) add(StatusToken("车窗开", StatusEmphasis.ALERT))
            if (trunkOpen == true) add(StatusToken("后备箱开", StatusEmphasis.ALERT))
            if (sunshadeOpen == true) add(StatusToken("遮阳帘开"))
        }.filterNot { token ->
            when (flashTopic) {
                "ac" -> token.text.startsWith("空调")
                "window" -> token.text == "车窗开"
                "trunk" -> token.text == "后备箱开"
                "sunshade" -> token.text == "遮阳帘开"
                else -> false
            }
        }
        // flashTopic 为 lock 时 flash 取代锁态；其余 flash 文字排在锁态前。
        val showFlash = flashText != null && flashTopic == "lock"
        // With a badge, the badge fills the headline. The tokens run in this order: flash, lock
        // (unless a lock flash replaced it), then the rest.
        return if (badge != null) {
            HomeStatusView(
                primary = badge.label,
                detail = badge.detail,
                tone = badge.tone,
                tokens = buildList {
                    if (flashText != null) add(StatusToken(flashText, StatusEmphasis.ACCENT))
                    if (!showFlash) add(lockTone)
                    addAll(trend)
                }
            )
        } else {
            // Without a badge, the headline is the lock state or a lock flash. For example, locked
            // true, acOn true, flashTopic "ac" and flashText "空调已开" give the headline 已上锁 and the
            // single accent token 空调已开.
            HomeStatusView(
                primary = if (showFlash) flashText!! else lockTone.text,
                tokens = buildList {
                    if (flashText != null && !showFlash) add(StatusToken(flashText, StatusEmphasis.ACCENT))
                    addAll(trend)
                }
            )
        }
    }

    /** 空调文字：温度可解析则格式化（「空调 24°」），否则用去掉单位后的原文，为空时为「空调开」。 */
    fun acText(raw: String?): String {
        // The suffixes are removed in this order, so "24°C" becomes "24" before the check for a
        // bare "°" runs.
        val cleaned = raw?.trim()
            ?.removeSuffix("°C")
            ?.removeSuffix("℃")
            ?.removeSuffix("°")
            ?.trim()
        val parsed = cleaned?.toDoubleOrNull()
        val temp = parsed?.let {
            // Whole numbers drop the decimal: "24.0℃" gives 空调 24°, and "23.5" gives 空调 23.5°.
            // Text that does not parse is kept as it is, and null or blank input gives 空调开.
            if (it % 1.0 == 0.0) String.format(Locale.CHINA, "%.0f", it)
            else String.format(Locale.CHINA, "%.1f", it)
        } ?: cleaned?.takeIf { it.isNotEmpty() }
        return if (temp != null) "空调 $temp°" else "空调开"
    }
}
