/*
 * Renders the home-screen fuel card and its detail sheet from a refuel anchor (the time, odometer
 * and litres of the last refuel), the current odometer and the fuel gauge. HomeFuelCycleCard gets
 * the distance from FuelCycle.kmSinceRefuel. It turns the anchor time into whole days with
 * daysBetweenFuel, and those days feed both the duration label and the daily-average footer.
 * FuelCycleSheet explains the method and shows FuelCycleDiagram only when both odometer readings
 * exist. It enables its restart button only for a positive current odometer. fuelLines and
 * fuelLevelLine use the same filters: litres must be above zero and the gauge must fall within
 * 0..100.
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

import com.garvibex.app.geely.FuelCycle
import com.garvibex.app.journal.JournalDates

import java.util.Locale

/**
 * "自上次加油行驶里程" fuel card: km driven since the last refuel anchor, how many days that
 * took, the refuel's litres and current fuel level, and the daily average. Shows a hint
 * instead when there is no anchor yet or the current odometer can't be read.
 */
@Composable
fun HomeFuelCycleCard(
    anchor: FuelCycle.FuelAnchor?,
    totalKm: Double?,
    fuelPercent: Int?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val a = LocalAppColors.current
    // When the anchor is present but this is null, the card treats it as an unreadable odometer
    // and shows the pull-to-refresh hint instead of a zero.
    val kmSince = FuelCycle.kmSinceRefuel(anchor, totalKm)
    val hasData = anchor != null && kmSince != null

    // The clock is read once per anchor time. The day count and daily average stay fixed across
    // recompositions until the anchor changes, so they do not roll over at midnight while the card
    // stays composed.
    val now = remember(anchor?.at) { System.currentTimeMillis() }

    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(a.panelBg, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "自上次加油行驶里程",
                color = a.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(Modifier.weight(1f))
            if (hasData) {
                // hasData already implies a non-null anchor, so this assertion and the one in the
                // else branch cannot throw.
                Text(JournalDates.shortLabel(anchor!!.at), color = a.textSecondary, fontSize = 10.5.sp, maxLines = 1)
            }
        }
        Spacer(Modifier.height(9.dp))
        if (!hasData) {
            Box(Modifier.fillMaxWidth().height(44.dp), contentAlignment = Alignment.CenterStart) {
                Text(
                    if (anchor == null) "加过一次油就能看到这一箱跑了多少公里" else "读不到当前里程，下拉刷新一下",
                    color = a.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        } else {
            // Days are counted against the captured now, so the duration label and the footer
            // average always use the same count.
            val runDays = daysBetweenFuel(anchor!!.at, now)
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1.3f)) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            formatKm(kmSince),
                            color = a.textPrimary,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = (-0.4).sp,
                            maxLines = 1,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("km", color = a.textSecondary, fontSize = 11.5.sp,
                            modifier = Modifier.padding(bottom = 3.dp), maxLines = 1)
                    }
                    Spacer(Modifier.height(5.dp))
                    Text("这一箱真实行驶", color = a.textSecondary, fontSize = 10.5.sp, maxLines = 1)
                }
                // This is the vertical divider. fillMaxHeight only follows the taller column
                // because the parent Row sizes itself with IntrinsicSize.Min; without that, the
                // divider would have no bounded height to fill.
                Box(Modifier.padding(horizontal = 11.dp).width(1.dp).fillMaxHeight().background(a.border))
                Column(Modifier.weight(1f)) {
                    Text(
                        durationLabelFuel(runDays),
                        color = a.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    // The list may hold zero, one or two lines. The first line gets a 6dp gap
                    // under the duration, and the next gets 3dp.
                    fuelLines(anchor.fuelLiters, fuelPercent).forEachIndexed { i, line ->
                        Spacer(Modifier.height(if (i == 0) 6.dp else 3.dp))
                        Text(line, color = a.textSecondary, fontSize = 10.5.sp, maxLines = 1)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    footerTextFuel(kmSince, runDays),
                    color = a.textSecondary,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.weight(1f))
                Text("›", color = a.textSecondary, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

/**
 * The fuel card's optional detail lines: litres added at the refuel and the current fuel
 * level. Each line is dropped when its value is missing or out of range.
 */
fun fuelLines(liters: Double?, now: Int?): List<String> = buildList {
    // Missing, zero or negative litres add no line. A value of 38.26 becomes "加了 38.3 L", with one
    // decimal formatted in the Chinese locale.
    liters?.takeIf { it > 0.0 }?.let {
        add("加了 ${String.format(Locale.CHINA, "%.1f", it)} L")
    }
    // Both ends of the range are kept, so 0 and 100 still show. Negative values or values above
    // 100 are dropped.
    now?.takeIf { it in 0..100 }?.let { add("余 $it%") }
}

private fun daysBetweenFuel(startMs: Long, nowMs: Long): Long {
    // A non-positive start time is counted as zero days, which the labels show as "今天".
    if (startMs <= 0L) return 0L
    // The two startOfDay values are subtracted, and half a day is added before integer division,
    // so the gap rounds to the nearest whole day. A 23-hour gap gives (82,800,000 + 43,200,000) /
    // 86,400,000 = 1, not 0. A start later than now is clamped to 0.
    return ((JournalDates.startOfDay(nowMs) - JournalDates.startOfDay(startMs) + 43_200_000L) / 86_400_000L)
        .coerceAtLeast(0L)
}

/**
 * Zero or negative days read as "今天" rather than "0 天".
 */
private fun durationLabelFuel(days: Long): String = when {
    days <= 0L -> "今天"
    days == 1L -> "1 天"
    else -> "$days 天"
}

/**
 * The days > 0 check keeps the division from running with zero. For example, 310 km over 4 days
 * averages 77.5 km before formatKm formats it.
 */
private fun footerTextFuel(km: Double, days: Long): String =
    if (days <= 0L) "今天开始算" else "日均 ${formatKm(km / days)} km"

/**
 * This is the detail sheet opened from the card. The explanatory text is always shown. The
 * odometer diagram and the fuel line appear only when their data is present, and "从现在起算" calls
 * onRestart only when a positive odometer reading exists to restart from.
 */
@Composable
fun FuelCycleSheet(
    anchor: FuelCycle.FuelAnchor?,
    totalKm: Double?,
    fuelPercent: Int?,
    onDismiss: () -> Unit,
    onRestart: () -> Unit,
) {
    val a = LocalAppColors.current
    // A missing, zero or negative odometer disables restarting, since there would be no reading to
    // store as the new start.
    val canRestart = totalKm != null && totalKm > 0.0
    val positiveTotalKm = totalKm?.takeIf { it > 0.0 }

    SheetShell("加油里程", onDismiss) {
        Text(
            "图个吉利记的是仪表盘上的总里程（保养单上那个数），加完油那一刻把它存成起点。",
            color = a.textSecondary, fontSize = 11.sp, lineHeight = 17.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "以后拿当前总里程减这个起点，就是这一箱油真实开掉的公里，跟油量怎么变无关。",
            color = a.textSecondary, fontSize = 11.sp, lineHeight = 17.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "油量是每次刷新车况时自动记的：油量突然上涨就说明加过油，那一格的表显里程就成了新一箱的起点。所以只要偶尔打开 App 刷新一下，数据就能攒起来。",
            color = a.textSecondary, fontSize = 11.sp, lineHeight = 17.sp,
        )
        // The diagram takes a non-null, positive total, so it is skipped whenever either side of
        // the comparison is unknown.
        if (anchor != null && positiveTotalKm != null) {
            Spacer(Modifier.height(12.dp))
            FuelCycleDiagram(anchor = anchor, totalKm = positiveTotalKm)
        }
        // A null line means neither litres nor gauge are usable, and then no spacer is added
        // either.
        fuelLevelLine(anchor, fuelPercent)?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = a.textPrimary, fontSize = 12.sp, lineHeight = 18.sp)
        }

        Spacer(Modifier.height(16.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (canRestart) a.accent.copy(alpha = 0.14f) else a.chipBg)
                .clickable(enabled = canRestart, onClick = { onRestart() })
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "从现在起算",
                color = if (canRestart) a.accent else a.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** The sheet's optional "what the car last told us" line; null when there's nothing to say. */
fun fuelLevelLine(anchor: FuelCycle.FuelAnchor?, currentFuelPercent: Int?): String? {
    // This applies the same filters as fuelLines. Litres must be above zero and the gauge must
    // fall within 0..100, otherwise the value is treated as absent.
    val fuelLiters = anchor?.fuelLiters?.takeIf { it > 0.0 }
    val gauge = currentFuelPercent?.takeIf { it in 0..100 }
    // These are four cases. Both values give one combined sentence, either value alone gives its
    // own sentence, and neither gives null, so the sheet omits the line.
    return when {
        fuelLiters != null && gauge != null ->
            "上次加油加了 ${String.format(Locale.CHINA, "%.1f", fuelLiters)} L，目前余 $gauge%。"
        fuelLiters != null ->
            "上次加油加了 ${String.format(Locale.CHINA, "%.1f", fuelLiters)} L。"
        gauge != null -> "目前余 $gauge%。"
        else -> null
    }
}

/** The refuel odometer reading and the current one, side by side. */
@Composable
private fun FuelCycleDiagram(anchor: FuelCycle.FuelAnchor, totalKm: Double) {
    val a = LocalAppColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(a.chipBg)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        // Two equal-weight columns split the row in half. The diagram only shows the two readings;
        // it does not compute the difference between them.
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text(
                    "加油时 · ${JournalDates.shortLabel(anchor.at)}",
                    color = a.textSecondary,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "${formatKm(anchor.km)} km",
                    color = a.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
            Column(Modifier.weight(1f)) {
                Text("现在", color = a.textSecondary, fontSize = 10.sp, maxLines = 1)
                Spacer(Modifier.height(4.dp))
                Text(
                    "${formatKm(totalKm)} km",
                    color = a.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}
