/*
 * Draws the journal dashboard as one vertical Compose column: a pinned three-number stats row,
 * then sections in the order of the `cards` list, then the edit-cards button. `JournalDashBoard`
 * walks the list by hand so that each run of adjacent insurance and maintenance ids is consumed at
 * once into a single `DashReminderPanel`, which hands each row to `DashInsuranceRow` or
 * `DashMaintenanceRow` and then to `DashReminderShell`. The goal, cost and footprint sections only
 * read `GoalProgress`, `CostSummary` and `JournalData` and pass taps to the caller's callbacks;
 * nothing here holds state. Every composable reads theme colours from `LocalAppColors`, and all
 * sections share the `Gutter` and `BlockGap` spacing.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.journal.CostRange
import com.garvibex.app.journal.CostStats
import com.garvibex.app.journal.CostSummary
import com.garvibex.app.journal.GoalProgress
import com.garvibex.app.journal.InsurancePlan
import com.garvibex.app.journal.JournalCardId
import com.garvibex.app.journal.JournalData
import com.garvibex.app.journal.JournalDates
import com.garvibex.app.journal.MaintenancePlan
import com.garvibex.app.journal.MedalGroup
import com.garvibex.app.journal.Medals

/**
 * Horizontal inset used by the stats row, every card and the footprint header. The footprint map
 * strip does not use it and runs edge to edge.
 */
private val Gutter = 22.dp
/**
 * Vertical gap added after the stats row and after every entry of `cards`. This includes ids that
 * render nothing, so each entry costs at least this much height.
 */
private val BlockGap = 12.dp

/**
 * 仪表模式：天数 / 里程 / 本月用车 三格数字恒在最上，其余卡片按 cards 的顺序纵向排列，
 * 相邻的保险 / 保养收进同一块提醒面板。卡片之间留 BlockGap 间隙，末尾是编辑卡片按钮。
 */
@Composable
fun JournalDashBoard(
    cards: List<JournalCardId>,
    data: JournalData,
    progress: GoalProgress?,
    unlockedIds: Set<String>,
    costSummary: CostSummary,
    totalKm: Double?,
    onEdit: () -> Unit,
    onGoal: () -> Unit,
    onCost: () -> Unit,
    onCheckin: () -> Unit,
    onInsurance: () -> Unit,
    onMaintenance: () -> Unit,
    onMileage: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // Days come from `progress`, then `data.ownershipDays`, then 0, and `DashStats` shows 0 as
        // "--". A total of 0.0 or less becomes null here, so the mileage cell shows "--" instead
        // of "0".
        DashStats(
            daysOwned = progress?.daysOwned ?: data.ownershipDays ?: 0,
            totalKm = totalKm?.takeIf { it > 0.0 },
            thisMonth = costSummary.thisMonth,
            onMileage = onMileage,
        )
        Spacer(Modifier.height(BlockGap))

        // A manual index is used instead of `forEach` because the reminder branch advances `i` by
        // more than one step per outer pass.
        var i = 0
        while (i < cards.size) {
            when (cards[i]) {
                JournalCardId.INSURANCE, JournalCardId.MAINTENANCE -> {
                    // 相邻的保险 / 保养收进同一块提醒面板
                    val remind = mutableListOf<JournalCardId>()
                    // Collects the whole run of consecutive INSURANCE / MAINTENANCE ids. Example:
                    // for [GOAL, INSURANCE, MAINTENANCE, COST], `i` = 1 collects indexes 1 and 2
                    // and leaves `i` = 3. For [INSURANCE, COST, MAINTENANCE] the result is two
                    // separate panels. The outer `when` only enters this branch on one of these
                    // ids, so `remind` is never empty.
                    while (i < cards.size && cards[i].let {
                            it == JournalCardId.INSURANCE ||
                                it == JournalCardId.MAINTENANCE
                        }
                    ) {
                        remind += cards[i]
                        i++
                    }
                    DashReminderPanel(
                        cards = remind,
                        data = data,
                        totalKm = totalKm,
                        onInsurance = onInsurance,
                        onMaintenance = onMaintenance,
                    )
                    // This branch adds its own gap because `continue` skips the shared spacer
                    // below.
                    Spacer(Modifier.height(BlockGap))
                    // `continue` is required: the inner loop already moved `i` past the run.
                    // Falling through to `i++` would skip the card that follows the panel.
                    continue
                }
                // When `data.goal` is null the title gets 0 years, even if `progress` is present.
                JournalCardId.GOAL -> DashGoal(progress, data.goal?.targetYears ?: 0, unlockedIds, onGoal)
                JournalCardId.COST -> DashCost(costSummary, onCost)
                JournalCardId.FOOTPRINT -> DashFootprint(data, onCheckin)
                else -> Unit
            }
            // Runs for every non-reminder id, including ones the `else` branch draws nothing for.
            // Such an id still leaves a `BlockGap` space.
            i++
            Spacer(Modifier.height(BlockGap))
        }

        // 编辑浮钮沉到最底，占一块自己的版心就不再浮在内容上
        Spacer(Modifier.height(4.dp))
        // The button sits inside its own `Gutter` inset, after a small 4dp lead-in, as the last
        // child of the column.
        Box(Modifier.padding(horizontal = Gutter)) {
            EditCardsButton(onEdit)
        }
    }
}

// -------------------------------------------------------------------------
// 三格数字 · 天数 / 里程 / 本月（恒 pinned）
// -------------------------------------------------------------------------

/**
 * 三格数字：陪伴天数、累计里程、本月用车，等分成一行，中间两道竖分隔线；点累计里程打开里程页。
 */
@Composable
private fun DashStats(daysOwned: Int, totalKm: Double?, thisMonth: Double, onMileage: () -> Unit) {
    val c = LocalAppColors.current
    val shape = RoundedCornerShape(20.dp)
    // Horizontal padding comes before `clip`/`background`, so the rounded panel is inset from the
    // screen edges. The vertical padding comes after `border`, so it pads the numbers inside the
    // panel.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Gutter)
            .clip(shape)
            .background(c.panelBg)
            .border(1.dp, c.border, shape)
            .padding(vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Zero or negative days show "--"; for example, 0 from the fallback chain shows "--".
        StatCell(
            value = if (daysOwned > 0) "$daysOwned" else "--",
            unit = "天",
            label = "陪伴",
            modifier = Modifier.weight(1f),
        )
        StatDivider()
        // Only this middle cell is clickable. Each cell takes `weight(1f)`, so the three cells
        // split the width equally whatever their text length.
        StatCell(
            value = totalKm?.let(::formatKm) ?: "--",
            unit = "km",
            label = "累计里程",
            modifier = Modifier.weight(1f).clickable(onClick = onMileage),
        )
        StatDivider()
        // The monthly amount has no placeholder. A zero month is still shown with "¥" and whatever
        // `CostStats.money` produces, and `unit` is null so no suffix is added.
        StatCell(
            value = "¥" + CostStats.money(thisMonth),
            unit = null,
            label = "本月用车",
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Puts the value and an optional smaller unit on one bottom-aligned row, with the label
 * underneath. The unit gets a leading space and a 3dp bottom padding so its baseline sits near the
 * large number's.
 */
@Composable
private fun StatCell(value: String, unit: String?, label: String, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                color = c.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (unit != null) {
                Text(
                    text = " $unit",
                    color = c.textSecondary,
                    fontSize = 10.sp,
                    maxLines = 1,
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
        }
        Spacer(Modifier.height(5.dp))
        Text(label, color = c.textSecondary, fontSize = 10.5.sp, maxLines = 1)
    }
}

/**
 * A fixed 1dp × 30dp vertical line drawn in the border colour between stat cells.
 */
@Composable
private fun StatDivider() {
    val c = LocalAppColors.current
    Box(Modifier.width(1.dp).height(30.dp).background(c.border))
}

/** 目标进度条：底色轨道上叠一段渐变填充 */
@Composable
private fun DashBar(fraction: Float, modifier: Modifier = Modifier, height: Dp = 10.dp) {
    val c = LocalAppColors.current
    // The fraction is clamped, so 1.4 fills the track and -0.2 leaves it empty. The fill box is
    // sized with `fillMaxWidth(f)` relative to the track.
    val f = fraction.coerceIn(0f, 1f)
    Box(modifier.fillMaxWidth().height(height).clip(CircleShape).background(c.barTrack)) {
        // Fractions at or below 0.01, for example 0.005, draw no fill at all rather than a sliver.
        if (f > 0.01f) {
            Box(
                Modifier
                    .fillMaxWidth(f)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(Brush.horizontalGradient(listOf(c.accent.copy(alpha = 0.62f), c.accent))),
            )
        }
    }
}

// -------------------------------------------------------------------------
// 目标 · 整宽
// -------------------------------------------------------------------------

@Composable
private fun DashGoal(
    progress: GoalProgress?,
    targetYears: Int,
    unlockedIds: Set<String>,
    onGoal: () -> Unit,
) {
    val c = LocalAppColors.current
    // With no progress, the section becomes a prompt card that also calls `onGoal`. The early
    // `return` skips the full card.
    if (progress == null) {
        Box(Modifier.padding(horizontal = Gutter)) {
            JournalEmptyCard("定", "设定用车目标", "写下打算陪它多久，进度自动累计", onClick = onGoal)
        }
        return
    }
    Box(Modifier.padding(horizontal = Gutter)) {
        JournalCard(padding = 16.dp, onClick = onGoal) {
            // ---- 顶排：标题 + 大百分比 ----
            Row(verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "${targetYears} 年之约",
                        color = c.textPrimary,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "已陪伴 ${progress.daysOwned} / ${progress.targetDays} 天",
                        color = c.textSecondary,
                        fontSize = 10.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The percentage text and the bar use separate fields (`percent` vs
                // `barFraction`). The number shown is not derived from the bar's fraction here.
                Text(
                    "${progress.percent}%",
                    color = c.accent,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(12.dp))

            // ---- 进度条 ----
            DashBar(progress.barFraction)

            // ---- 提示行 ----
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A reached goal shows a fixed line. Otherwise the text gives the remaining days,
                // plus only the year of `etaDate` converted through `JournalDates.toLocalDate`. A
                // null `etaDate` becomes an empty suffix through `orEmpty`.
                val tip = if (progress.reached) {
                    "目标已达成，继续相伴"
                } else {
                    val eta = progress.etaDate?.let {
                        " · 预计 ${JournalDates.toLocalDate(it).year} 年"
                    }.orEmpty()
                    "还差 ${progress.remainingDays} 天$eta"
                }
                Text(
                    tip,
                    color = c.accent,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text("详情 ›", color = c.textSecondary, fontSize = 10.5.sp, maxLines = 1)
            }
            Spacer(Modifier.height(12.dp))

            // ---- 分隔线 + 勋章行 ----
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 每组取首个已解锁的勋章，不足 5 个时用未解锁的补齐，最多 5 个
                val items = buildList {
                    for (g in MedalGroup.entries) {
                        Medals.of(g).firstOrNull { unlockedIds.contains(it.id) }?.let { add(it) }
                    }
                    if (size < 5) addAll(Medals.ALL.filterNot { unlockedIds.contains(it.id) }.take(5 - size))
                }.take(5)
                items.forEach {
                    // Each badge is told whether it is unlocked, so padded locked medals are drawn
                    // in their locked style.
                    MedalBadge(it, unlockedIds.contains(it.id), size = 22.dp, modifier = Modifier.padding(end = 6.dp))
                }
                Spacer(Modifier.weight(1f))
                // The count on the left is the size of `unlockedIds`; the total is the size of
                // `Medals.ALL`.
                Text(
                    "勋章 ${unlockedIds.size} / ${Medals.ALL.size}",
                    color = c.textSecondary,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

// -------------------------------------------------------------------------
// 用车成本 · 整宽
// -------------------------------------------------------------------------

/**
 * 本月用车卡：标题（「本月用车 · 明细」）+ 分类占比条 + 前三个分类的图例 + 分析行（日均 · 对比上月）。
 */
@Composable
private fun DashCost(summary: CostSummary, onCost: () -> Unit) {
    val c = LocalAppColors.current
    Box(Modifier.padding(horizontal = Gutter)) {
        JournalCard(padding = 16.dp, onClick = onCost) {
            // ---- 头：本月用车 + 明细 › ----
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "本月用车",
                    color = c.textPrimary,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Spacer(Modifier.weight(1f))
                Text("明细 ›", color = c.textSecondary, fontSize = 10.5.sp, maxLines = 1)
            }
            Spacer(Modifier.height(12.dp))

            // An empty summary shows a hint instead of the figures. `return@JournalCard` leaves
            // only the content lambda, so the card itself is still drawn and still calls `onCost`
            // when tapped.
            if (summary.empty) {
                Text("还没有记过一笔", color = c.textSecondary, fontSize = 12.sp, maxLines = 1)
                Spacer(Modifier.height(4.dp))
                Text("说一句「充电 50」就能记上", color = c.accent, fontSize = 10.5.sp, maxLines = 1)
                return@JournalCard
            }

            // ---- 占比条 ----
            CategoryStackBar(summary.byCategory, summary.total)
            // The stacked bar above receives every category and the total. The legend below lists
            // only the first three entries of `byCategory`, in the order the summary provides
            // them.
            Spacer(Modifier.height(12.dp))

            // ---- 前三个分类 ----
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                summary.byCategory.take(3).forEach { (cat, amount) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(categoryColor(cat.hue)))
                        Spacer(Modifier.width(5.dp))
                        Text(cat.label, color = c.textSecondary, fontSize = 10.5.sp, maxLines = 1)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "¥" + CostStats.money(amount),
                            color = c.textPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            // ---- 分析行：本月日均 · 对比上月 ----
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `averageOf` returns both the daily value and the day count it divided by, and
                // both are shown. The finer `moneyFine` formatting is used for the per-day figure.
                val avg = summary.averageOf(CostRange.MONTH)
                Text(
                    "日均 ¥${CostStats.moneyFine(avg.value)} · 本月 ${avg.divisor} 天",
                    color = c.textSecondary,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // A null delta hides the comparison entirely. Otherwise it is treated as this
                // month minus last month: -12.3 shows "较上月省" with `money(12.3)` in the accent
                // colour, 8.0 shows "较上月多" with `money(8.0)`, and 0.3 falls inside ±0.5 and shows
                // "与上月持平".
                val delta = summary.deltaOf(CostRange.MONTH)
                if (delta != null) {
                    val (text, color) = when {
                        // 省了用强调色，多花或持平用次要色
                        delta < -0.5 -> "较上月省 ¥" + CostStats.money(-delta) to c.accent
                        delta > 0.5 -> "较上月多 ¥" + CostStats.money(delta) to c.textSecondary
                        else -> "与上月持平" to c.textSecondary
                    }
                    Text(text, color = color, fontSize = 10.5.sp, maxLines = 1)
                }
            }
        }
    }
}

// -------------------------------------------------------------------------
// 城市足迹 · 整宽
// -------------------------------------------------------------------------

/**
 * 头（足迹 n 座 · m 省 + 「去打卡 ›」/「查看 ›」）+ 整宽 148dp 的地图条，上下各一道细线，整块可点。
 * 还没有打卡时地图位置显示一句引导。
 */
@Composable
private fun DashFootprint(data: JournalData, onCheckin: () -> Unit) {
    val c = LocalAppColors.current
    // 不是卡片，地图条整宽贴边，上下各一道细线
    Column(Modifier.fillMaxWidth()) {
        // Only the header row is inset by `Gutter`; the map strip below is full width.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Gutter),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "足迹",
                color = c.textPrimary,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "${data.cityCount} 座 · ${data.provinceCount} 省",
                color = c.textSecondary,
                fontSize = 10.5.sp,
                maxLines = 1,
            )
            Spacer(Modifier.weight(1f))
            // The link text depends on whether any check-ins exist. It calls the same `onCheckin`
            // as the strip below.
            Text(
                if (data.checkins.isEmpty()) "去打卡 ›" else "查看 ›",
                color = c.accent,
                fontSize = 10.5.sp,
                maxLines = 1,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onCheckin)
                    .padding(start = 10.dp, top = 4.dp, bottom = 4.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        // The click target covers both hairlines and the 148dp map area.
        Column(Modifier.fillMaxWidth().clickable(onClick = onCheckin)) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
            Box(
                Modifier.fillMaxWidth().height(148.dp).background(c.panelBg),
                contentAlignment = Alignment.Center,
            ) {
                // With no check-ins, a guide line is centred where the map would be, and
                // `FootprintMap` is not composed.
                if (data.checkins.isEmpty()) {
                    Text("还没有点亮任何城市，去打卡试试", color = c.textSecondary, fontSize = 11.sp)
                } else {
                    // The map fills the whole strip and receives both the check-ins and
                    // `data.wishes`.
                    FootprintMap(
                        checkins = data.checkins,
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                        fillerTransparent = true,
                        wishCities = data.wishes,
                    )
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
        }
    }
}

// -------------------------------------------------------------------------
// 保险 / 保养 · 同一卡
// -------------------------------------------------------------------------

/**
 * 保险 / 保养提醒面板：一张整宽圆角卡，按 cards 的顺序纵向放各行，行间一道左右缩进的分隔线。
 */
@Composable
private fun DashReminderPanel(
    cards: List<JournalCardId>,
    data: JournalData,
    totalKm: Double?,
    onInsurance: () -> Unit,
    onMaintenance: () -> Unit,
) {
    val c = LocalAppColors.current
    val shape = RoundedCornerShape(20.dp)
    // As in `DashStats`, the `Gutter` padding comes before `clip`, so the rounded, bordered panel
    // is inset. Rows are stacked in the order of `cards`.
    Column(Modifier.fillMaxWidth().padding(horizontal = Gutter).clip(shape).background(c.panelBg).border(1.dp, c.border, shape)) {
        // A divider goes only before the second and later rows, so one row means no divider. The
        // caller builds `cards` only from INSURANCE and MAINTENANCE ids.
        cards.forEachIndexed { i, id ->
            if (i > 0) {
                // 行间分隔线，左右各缩进 16dp
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(c.border),
                )
            }
            when (id) {
                JournalCardId.INSURANCE -> DashInsuranceRow(data.insurance, onInsurance)
                JournalCardId.MAINTENANCE -> DashMaintenanceRow(data.maintenance, totalKm, onMaintenance)
                else -> Unit
            }
        }
    }
}

@Composable
private fun DashInsuranceRow(plan: InsurancePlan?, onInsurance: () -> Unit) {
    val c = LocalAppColors.current
    // With no plan, the row shows a setup subtitle. A null `value` makes the shell show "去设置 ›"
    // instead of a number.
    if (plan == null) {
        DashReminderShell(
            title = "保险",
            subtitle = "记下购买时间，到期前提醒你",
            value = null,
            unit = null,
            valueColor = c.textSecondary,
            onClick = onInsurance,
        )
        return
    }
    // The subtitle, value and unit come from `insuranceHeadline`. The value colour comes from
    // `reminderColor`, using the headline's `expired` and `soon` flags.
    val h = insuranceHeadline(plan)
    DashReminderShell(
        title = "保险",
        subtitle = h.subtitle,
        value = h.value,
        unit = h.unit,
        valueColor = reminderColor(h.expired, h.soon),
        onClick = onInsurance,
    )
}

@Composable
private fun DashMaintenanceRow(plan: MaintenancePlan?, totalKm: Double?, onMaintenance: () -> Unit) {
    val c = LocalAppColors.current
    // Same empty-state pattern as the insurance row, with its own setup prompt.
    if (plan == null) {
        DashReminderShell(
            title = "保养",
            subtitle = "填上次保养的时间与里程",
            value = null,
            unit = null,
            valueColor = c.textSecondary,
            onClick = onMaintenance,
        )
        return
    }
    // Receives `totalKm` exactly as passed into the dashboard. Unlike the stats row, a 0.0 value
    // is not turned into null here.
    val h = maintenanceHeadline(plan, totalKm)
    DashReminderShell(
        title = "保养",
        subtitle = h.subtitle,
        value = h.value,
        unit = h.unit,
        valueColor = reminderColor(h.expired, h.soon),
        onClick = onMaintenance,
    )
}

/**
 * 提醒面板的单行：左名字、中小字，有值时右大数值 + 单位 + 「›」，没值时右「去设置 ›」。
 */
@Composable
private fun DashReminderShell(
    title: String,
    subtitle: String,
    value: String?,
    unit: String?,
    valueColor: Color,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    // The whole row is clickable, and the padding comes after `clickable`, so the touch area
    // includes the padded margins.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = c.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        Spacer(Modifier.width(10.dp))
        // The subtitle takes all leftover width and ellipsizes, so the title and the right-hand
        // value or link always keep their full size.
        Text(
            subtitle,
            color = c.textSecondary,
            fontSize = 10.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // A null `value` selects the setup link and ignores `unit` and `valueColor`.
        if (value == null) {
            Spacer(Modifier.width(8.dp))
            Text("去设置 ›", color = c.accent, fontSize = 10.5.sp, maxLines = 1)
        } else {
            Spacer(Modifier.width(8.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = value,
                    color = valueColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // The unit is optional; a non-null unit gets a leading space and the same 3dp lift
                // used in `StatCell`.
                if (unit != null) {
                    Text(
                        text = " $unit",
                        color = c.textSecondary,
                        fontSize = 9.5.sp,
                        maxLines = 1,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                }
            }
            Spacer(Modifier.width(2.dp))
            // The trailing chevron appears only in the value branch; the setup link already
            // contains its own "›".
            Text("›", color = c.textSecondary, fontSize = 13.sp)
        }
    }
}
