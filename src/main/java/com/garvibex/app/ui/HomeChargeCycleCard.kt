/*
 * Draws the home-screen card showing the distance driven since the last recorded charge, and the
 * sheet that explains that figure. The card gets a summary from ChargeCycle.summary using the
 * anchor and current odometer. A Ready summary fills the mileage, elapsed-day and charge-level
 * columns; any other state shows a one-line hint. Tapping the card only calls onClick. The sheet
 * reuses the same anchor and readings, adds a start-minus-now diagram and a charge-level sentence,
 * and hands the restart action back through onRestart.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.journal.ChargeAnchor
import com.garvibex.app.journal.ChargeCycle
import com.garvibex.app.journal.ChargeCycleUi
import com.garvibex.app.journal.JournalDates

@Composable
fun HomeChargeCycleCard(
    anchor: ChargeAnchor?,
    currentKm: Double?,
    currentSoc: Int?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    // Both the card body and the empty hint come from this summary; only the Ready case carries
    // the km, timestamp and charge fields read below.
    val ui = ChargeCycle.summary(anchor, currentKm)
    val ready = ui as? ChargeCycleUi.Ready
    // The clock is read once per anchor timestamp. Recompositions with the same anchor reuse this
    // value, so the day count only moves when the anchor changes or the composable leaves and
    // re-enters composition.
    val nowMs = remember(anchor?.at) { System.currentTimeMillis() }
    // When there is no Ready summary, days falls back to 0. In that case the Ready-only branches
    // below never read it.
    val days = ready?.let { daysBetween(it.at, nowMs) } ?: 0L

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.panelBg, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "自上次充电行驶里程",
                color = colors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(Modifier.weight(1f))
            ready?.let {
                Text(JournalDates.shortLabel(it.at), color = colors.textSecondary, fontSize = 10.5.sp, maxLines = 1)
            }
        }
        Spacer(Modifier.height(9.dp))
        // Any non-Ready state takes this branch. The fixed 44dp box keeps the card's height close
        // to the filled layout's, so the card does not jump when data arrives.
        if (ready == null) {
            Box(Modifier.fillMaxWidth().height(44.dp), contentAlignment = Alignment.CenterStart) {
                Text(
                    emptyHint(ui),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        } else {
            // IntrinsicSize.Min gives this row a definite height. The 1dp divider uses
            // fillMaxHeight and would otherwise have nothing to stretch to.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top,
            ) {
                // A weight of 1.3 against 1 gives the large mileage figure about 57% of the width
                // left after the divider.
                Column(modifier = Modifier.weight(1.3f)) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            formatKm(ready.km),
                            color = colors.textPrimary,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = (-0.4).sp,
                            maxLines = 1,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "km",
                            color = colors.textSecondary,
                            fontSize = 11.5.sp,
                            modifier = Modifier.padding(bottom = 3.dp),
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.height(5.dp))
                    Text("真实行驶", color = colors.textSecondary, fontSize = 10.5.sp, maxLines = 1)
                }
                Box(
                    Modifier
                        .padding(horizontal = 11.dp)
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(colors.border),
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        durationLabel(days),
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    // The anchor's start and peak charge become from/to, and the live reading
                    // becomes now. The first line sits 6dp under the duration and the rest 3dp
                    // apart. If the list is empty, nothing is drawn under the duration.
                    chargeLines(ready.soc, ready.socPeak, currentSoc, ready.full).forEachIndexed { index, line ->
                        Spacer(Modifier.height(if (index == 0) 6.dp else 3.dp))
                        Text(line, color = colors.textSecondary, fontSize = 10.5.sp, maxLines = 1)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    footerText(ready.km, days),
                    color = colors.textSecondary,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.weight(1f))
                Text("›", color = colors.textSecondary, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

/**
 * Returns whole days between the two instants after both pass through JournalDates.startOfDay. A
 * non-positive start counts as 0, and a start later than now is clamped to 0. The difference is
 * rounded to whole days, so a 23 h or 25 h daylight-saving day still counts as one; for example,
 * two start-of-day values 169,200,000 ms apart give 2.
 */
private fun daysBetween(from: Long, to: Long): Long {
    if (from <= 0L) return 0L
    val f = JournalDates.startOfDay(from)
    val t = JournalDates.startOfDay(to)
    return ((t - f + 43_200_000L) / 86_400_000L).coerceAtLeast(0L)
}

/**
 * Zero or negative days show as "today". Otherwise the number is shown with the day unit, so 5
 * becomes "5 天".
 */
private fun durationLabel(days: Long): String = when {
    days <= 0L -> "今天"
    days == 1L -> "1 天"
    else -> "$days 天"
}

/**
 * 列出「充到多少 / 余多少」的行：有峰值时「充 from% → to%」（from 更低时）或「充至 to%」，
 * 只知充满时「充至满电」；有当前电量时再加一行「余 now%」。纯函数。
 */
fun chargeLines(from: Int?, to: Int?, now: Int?, full: Boolean = false): List<String> =
    buildList {
        // A known peak always wins, and full is only used when to is null. For example, from=30,
        // to=80, now=65 gives ["充 30% → 80%", "余 65%"]. from=80, to=80 drops the arrow form and
        // gives "充至 80%". The now value is added as given, with no 0..100 check.
        when {
            to != null -> add(
                (if (from != null && to > from) "充 $from% → " else "充至 ") + "$to%",
            )
            full -> add("充至满电")
        }
        now?.let { add("余 $it%") }
    }

/**
 * 充电水位行的整句文案。soc = 充电时电量，socPeak = 充电峰值，full = 车端报充满。
 * socPeak 优先于 full；currentSoc 不在 0..100 时忽略；什么都没有时返回 null。纯函数。
 */
fun chargeLevelLine(anchor: ChargeAnchor?, currentSoc: Int?): String? {
    val soc = anchor?.soc
    val peak = anchor?.socPeak
    val full = anchor?.full == true
    val cur = currentSoc?.takeIf { it in 0..100 }
    // Branch order matters. The range wording needs soc strictly below peak. For example, soc=30,
    // peak=30, cur=70 falls through to "上次充电充到 30%，目前 70%。". Full is only consulted when peak is
    // null.
    return when {
        peak != null && soc != null && peak > soc && cur != null ->
            "上次充电从 $soc% 充到 $peak%，目前 $cur%。"
        peak != null && soc != null && peak > soc -> "上次充电从 $soc% 充到 $peak%。"
        peak != null && cur != null -> "上次充电充到 $peak%，目前 $cur%。"
        peak != null -> "上次充电充到 $peak%。"
        full && cur != null -> "上次充电车端报充满，目前 $cur%。"
        full -> "上次充电车端报充满。"
        // 自动记的起点没有峰值：解释为什么会缺。
        cur != null && anchor != null && !anchor.manual ->
            "目前 $cur%。这次充到多少没记上：充电期间图个吉利每 10 分钟自动记一次，连不上车（没网、或后台被系统清理）就会缺这一格。"
        // 只给目前水位。
        cur != null -> "目前 $cur%。"
        else -> null
    }
}

/**
 * The days <= 0 case also keeps km from being divided by zero. For example, 120 km over 3 days
 * shows the daily average formatKm(40.0).
 */
private fun footerText(km: Double, days: Long): String = when {
    days <= 0L -> "今天开始算"
    else -> "日均 ${formatKm(km / days)} km"
}

/**
 * Only NoAnchor gets the plug-in hint. Every other non-Ready state is told to refresh the vehicle
 * status.
 */
private fun emptyHint(ui: ChargeCycleUi): String = when (ui) {
    ChargeCycleUi.NoAnchor -> "插枪后图个吉利会自动记下起点"
    else -> "刷新车况后显示"
}

/**
 * 充电里程弹窗：说明、图解真实里程，并可把起点重记到现在。
 */
@Composable
fun ChargeCycleSheet(
    anchor: ChargeAnchor?,
    currentKm: Double?,
    currentSoc: Int?,
    onDismiss: () -> Unit,
    onRestart: () -> Unit,
) {
    val colors = LocalAppColors.current
    // canCalc and km use the same positive test. A null, zero or negative odometer reading both
    // disables the restart button and hides the diagram.
    val canCalc = currentKm != null && currentKm > 0.0
    // 非正的总里程按读不到处理。
    val km = currentKm?.takeIf { it > 0.0 }

    SheetShell("充电里程", onDismiss) {
        Text(
            "图个吉利记的是仪表盘上的总里程（保养单上那个数），充电时把它存成起点。",
            color = colors.textSecondary,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "以后拿当前总里程减这个起点，就是真实开掉的公里，跟续航怎么变无关。",
            color = colors.textSecondary,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "充电期间图个吉利每 10 分钟自动看一眼车况，把电量抬到看过的最高的那一格，快充满时缩到 3 分钟 —— 拔枪就停，平时不会去唤醒车。",
            color = colors.textSecondary,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        // The diagram needs a start point and a usable current reading. If either is missing, the
        // sheet shows only the explanatory text.
        if (anchor != null && km != null) {
            Spacer(Modifier.height(12.dp))
            ChargeCycleDiagram(anchor, km)
        }
        // 充电水位那句（可能没有）。
        chargeLevelLine(anchor, currentSoc)?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = colors.textSecondary, fontSize = 11.sp, lineHeight = 17.sp)
        }

        Spacer(Modifier.height(11.dp))
        // With no anchor, the first message is chosen whatever km holds. The unreadable-odometer
        // message only appears once an anchor exists.
        Text(
            when {
                anchor == null -> "现在按下面的按钮，就从当前里程开始算。"
                km == null -> "读不到当前总里程，刷新车况后再试。"
                else -> "错过那次充电的话，起点还停在上一次，数字会偏大。按下面可以把起点改到现在。"
            },
            color = colors.textSecondary,
            fontSize = 10.sp,
            lineHeight = 15.sp,
        )
        Spacer(Modifier.height(18.dp))
        // Close and restart split the row evenly. Restart is greyed out and ignores taps while
        // canCalc is false.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.chipBg)
                    .clickable(onClick = onDismiss)
                    .padding(vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("关闭", color = colors.textSecondary, fontSize = 14.sp)
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (canCalc) colors.accent else colors.chipBg)
                    .clickable(enabled = canCalc, onClick = onRestart)
                    .padding(vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "从现在起算",
                    color = if (canCalc) readableOn(colors.accent) else colors.textSecondary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Shows the anchor's odometer on the left and the current one on the right, with their difference
 * below. The difference is computed here directly from anchor.km and currentKm rather than taken
 * from the summary. The caller only passes a positive currentKm.
 */
@Composable
private fun ChargeCycleDiagram(anchor: ChargeAnchor, currentKm: Double) {
    val colors = LocalAppColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.chipBg)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "充电时 · ${JournalDates.shortLabel(anchor.at)}",
                    color = colors.textSecondary,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "${formatKm(anchor.km)} km",
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
            Text(
                "−",
                color = colors.textSecondary,
                fontSize = 15.sp,
                modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 1.dp),
            )
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                Text("现在", color = colors.textSecondary, fontSize = 10.sp, maxLines = 1)
                Spacer(Modifier.height(4.dp))
                Text(
                    "${formatKm(currentKm)} km",
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(9.dp))
        // A 1dp rule drawn as a filled box separates the two readings from the result row.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))
        Spacer(Modifier.height(9.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "真实行驶",
                color = colors.textSecondary,
                fontSize = 10.5.sp,
                modifier = Modifier.padding(bottom = 2.dp),
            )
            Spacer(Modifier.weight(1f))
            // For example, an anchor at 12,300.0 km and a current reading of 12,420.5 km show
            // formatKm(120.5) in the accent colour.
            Text(
                "${formatKm(currentKm - anchor.km)} km",
                color = colors.accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.2).sp,
                maxLines = 1,
            )
        }
    }
}
