/*
 * Renders a vehicle status block: a colored dot beside a primary label and optional detail, and
 * below them one line of status tokens joined by dots. rememberHomeStatusView turns a CarStatus
 * and an optional feedback flash into a HomeStatusView by running DrivingStateRules.badge and then
 * HomeStatusLines.build. HomeStatusText only lays out that result. toneColor picks the dot color
 * from the view's tone.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.DrivingBadge
import com.garvibex.app.DrivingStateRules
import com.garvibex.app.DrivingTone

// 状态区最大宽度
private val MAX_WIDTH = 168.dp

private val ChargeGreen = Color(0xFF2FCC71)
private val Amber = Color(0xFFE0A048)
/**
 * Public rather than private because it serves two roles here: the WARNING dot and ALERT tokens.
 */
val AlertRed = Color(0xFFE5484D)

/**
 * 车辆状态行：小圆点 word1 \[word2]
 * 以及下方灰色“状态胶囊”（门锁/空调温度/车窗/后备箱/遮阳帘）——文案由纯函数 [HomeStatusLines] 生成，这里只管渲染
 */
@Composable
fun HomeStatusText(
    status: CarStatus,
    modifier: Modifier = Modifier,
    flash: ControlFeedback.Flash? = null
) {
    val colors = LocalAppColors.current
    // Keyed on status and flash, so the view is rebuilt only when one of them changes.
    val view = rememberHomeStatusView(status, flash)
    // 列宽：自适应内容但封顶，内容靠右对齐
    Column(
        modifier = modifier.widthIn(max = MAX_WIDTH),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 5dp round dot whose color comes from the view's tone. A null tone falls back to the
        // accent color.
        Box(
            modifier = Modifier
                .size(5.dp)
                .clip(CircleShape)
                .background(toneColor(view.tone, colors))
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The primary text stays on a single unwrapped line, even though the column is capped at
        // MAX_WIDTH.
        Text(
            text = view.primary,
            color = colors.textPrimary,
            fontSize = 15.sp,
            softWrap = false,
            maxLines = 1
        )
        // 次要信息（可能为 null），紧跟主状态后
        if (view.detail != null) {
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = view.detail,
                color = colors.textSecondary,
                fontSize = 11.sp,
                softWrap = false,
                maxLines = 1
            )
        }
    }

    // When there are no tokens, both the 3dp spacer and the token line are skipped.
    if (view.tokens.isNotEmpty()) {
        Spacer(modifier = Modifier.height(3.dp))
        val statusLine = buildAnnotatedString {
            // Separators go only between tokens, so tokens A, B, C give "A · B · C". Each
            // separator uses textSecondary at 55% alpha.
            view.tokens.forEachIndexed { index, token ->
                if (index > 0) {
                    withStyle(SpanStyle(color = colors.textSecondary.copy(alpha = 0.55f))) {
                        append(" · ")
                    }
                }
                // ALERT uses the fixed red and ACCENT uses the theme accent. NORMAL uses
                // textSecondary, and MUTED uses the same color at 70% alpha.
                val color = when (token.emphasis) {
                    StatusEmphasis.ALERT -> AlertRed
                    StatusEmphasis.ACCENT -> colors.accent
                    StatusEmphasis.NORMAL -> colors.textSecondary
                    StatusEmphasis.MUTED -> colors.textSecondary.copy(alpha = 0.7f)
                }
                // Each token gets its own span, so its color doesn't bleed into the separator that
                // follows.
                withStyle(SpanStyle(color = color)) {
                    append(token.text)
                }
            }
        }
        // 状态行最多显示两行，过长时截断
        Text(
            text = statusLine,
            fontSize = 11.sp,
            textAlign = TextAlign.End,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
    }
}


/** 由状态 + 当前闪烁 生成“主状态 / 次要信息 / 状态胶囊 + 圆点色 + 高亮段”的纯数据，UI 层直接渲染 */
@Composable
fun rememberHomeStatusView(
    status: CarStatus?,
    flash: ControlFeedback.Flash? = null
): HomeStatusView = remember(status, flash) {
    // The badge is worked out only when status is non-null. Otherwise it stays null, and every
    // field passed to build below is null too. The raw speed goes through
    // DrivingStateRules.parseSpeed before the badge rules see it.
    val badge = status?.let {
        DrivingStateRules.badge(
            it.gearStatus,
            DrivingStateRules.parseSpeed(it.speed),
            it.chargeState,
            it.chargeRemainMinutes,
            it.chargeTimeLeft,
            it.isShutDown
        )
    }
    // Flash text and topic are forwarded only when a flash is present. Otherwise both are null.
    HomeStatusLines.build(
        badge = badge,
        locked = status?.locked,
        acOn = status?.acOn,
        acTemp = status?.acTargetTemp,
        windowOpen = status?.windowOpen,
        trunkOpen = status?.trunkOpen,
        sunshadeOpen = status?.sunshadeOpen,
        flashText = flash?.text,
        // 闪烁命令所属的主题
        flashTopic = flash?.command?.let(ControlFeedback::topicOf)
    )
}


/** 圆点颜色：充电绿/倒车琥珀/告警红/其余为强调色 */
fun toneColor(tone: DrivingTone?, colors: AppColors): Color = when (tone) {
    // MOVING, PARKED and a null tone all share the accent color. Only CHARGING, REVERSING and
    // WARNING get their own fixed colors.
    DrivingTone.MOVING -> colors.accent
    DrivingTone.PARKED -> colors.accent
    DrivingTone.CHARGING -> ChargeGreen
    DrivingTone.REVERSING -> Amber
    DrivingTone.WARNING -> AlertRed
    null -> colors.accent
}
