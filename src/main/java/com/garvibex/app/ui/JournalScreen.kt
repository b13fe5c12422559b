/*
 * Builds the journal tab. It reads the journal's data, card order and recovery note, plus live
 * status and mileage flows from the runtime, and on first entry it loads the journal and writes an
 * odometer record. A nullable `page` state switches the whole screen to one full-screen detail
 * page. Otherwise the screen shows either an editable, reorderable card area or the dashboard,
 * with a floating orb and the maintenance or insurance sheets drawn over it. `JournalCardById`
 * maps each card id to an overview card, `CategoryStackBar` draws proportional cost segments, and
 * `formatKm` formats distances.
 */
package com.garvibex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.OwnershipStats
import com.garvibex.app.journal.CostCategory
import com.garvibex.app.journal.CostRange
import com.garvibex.app.journal.CostStats
import com.garvibex.app.journal.CostSummary
import com.garvibex.app.journal.GoalProgress
import com.garvibex.app.journal.JournalCardId
import com.garvibex.app.journal.JournalCardLayout
import com.garvibex.app.journal.JournalData
import com.garvibex.app.journal.JournalDates
import com.garvibex.app.journal.MedalGroup
import com.garvibex.app.journal.MedalStats
import com.garvibex.app.journal.Medals
import java.util.Locale
import kotlin.math.roundToLong

/**
 * 记录视图。
 * 卡片可进入编辑模式排序 / 添加；点击卡片进入对应详情页。
 */
@Composable
fun JournalScreen(runtime: AppRuntime) {
    val colors = LocalAppColors.current
    val journal = runtime.journal
    // Delegated reads, so the values below are re-read from the journal's holders on every
    // recomposition rather than captured once.
    val data by journal.data
    val cardOrder by journal.cardOrder
    val recovery by journal.recovery

    // `collectAsState` recomposes the screen on each emission, so `currentKm` follows the latest
    // status and mileage readings.
    val liveEnergy by runtime.mileageEnergyFlow.collectAsState()
    val statusLive by runtime.statusFlow.collectAsState()
    // Combines the status odometer with the mileage-energy total. The result may be null, and
    // callers below pass it on only when it is greater than zero.
    val currentKm = OwnershipStats.currentKm(
        statusLive?.totalMileage,
        liveEnergy?.totalMileageKm,
    )

    // Null means the dashboard is showing. Any other value selects the full-screen detail page
    // rendered below.
    var page by remember { mutableStateOf<JournalPage?>(null) }
    // Stays false until `ensureLoaded` returns, and detail pages are not rendered before that
    // point.
    var ready by remember { mutableStateOf(false) }
    var showMaintenance by remember { mutableStateOf(false) }
    var showInsurance by remember { mutableStateOf(false) }
    var showAddCard by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    val context = LocalContext.current

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition, and it is cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        journal.ensureLoaded()
        // Set before the mileage refresh so the cards don't wait on the status and mileage
        // requests below.
        ready = true
        // 进入记录视图时补齐里程：
        //   1) 若状态超过 ODOMETER_FRESH_MS 未更新，先请求刷新一次；
        //   2) 拉取里程能耗汇总，同步拥车天数与近日里程；
        //   3) 用得到的值写一条里程日记录
        runCatching {
            // Reuses the cached status when the last update is at most 60 s old. For example, an
            // update 30 000 ms ago is reused, and one 90 000 ms ago triggers `refreshStatus`. A
            // failed refresh becomes null, so the mileage fetch still runs.
            val status = if (System.currentTimeMillis() - runtime.lastUpdatedFlow.value <= ODOMETER_FRESH_MS) {
                runtime.statusFlow.value
            } else {
                runCatching { runtime.refreshStatus() }.getOrNull()
            }
            // May return null. Any exception in this block is absorbed by the enclosing
            // `runCatching`, so a failed fetch never breaks the screen.
            val fetched = runtime.refreshMileageEnergy()
            if (fetched != null) {
                // Ownership days and recent days are updated only when the fetch returned data.
                journal.setOwnershipDays(fetched.ownershipDays)
                journal.mergeRecentDays(fetched.recentDays)
            }
            // Runs even when the fetch returned null, using whichever of the two readings is
            // available.
            journal.recordOdometer(
                OwnershipStats.currentKm(
                    status?.totalMileage,
                    fetched?.totalMileageKm,
                )
            )
        }
    }

    // The two enabled conditions never hold at the same time. Back closes an open detail page
    // first, then leaves card-edit mode. When neither applies, the back press falls through to
    // outer handlers.
    BackHandler(enabled = page != null) { page = null }
    BackHandler(enabled = page == null && showAddCard) { showAddCard = false }

    // Copied into a local val so the `when` below can smart-cast the delegated `page` var to
    // non-null.
    val openPage = page
    // A detail page replaces the entire screen. The early return skips the cards, orb and sheets,
    // and each page's callback sets `page` back to null.
    if (ready && openPage != null) {
        when (openPage) {
            JournalPage.GOAL -> JournalGoalScreen(runtime) { page = null }
            JournalPage.COST -> JournalCostScreen(runtime) { page = null }
            JournalPage.CHECKIN -> JournalCheckinScreen(runtime) { page = null }
            JournalPage.MILEAGE -> JournalMileageScreen(runtime) { page = null }
        }
        return
    }

    // 派生数据
    val goal = data.goal
    // Null when no goal is set, and every use below falls back to 0 or 0f in that case.
    val progress = goal?.let(GoalProgress::of)
    val costSummary = CostStats.of(data, goal)
    // Owned days come from goal progress first, then from the stored ownership days, and are 0
    // when neither exists.
    val days = progress?.daysOwned ?: data.ownershipDays ?: 0
    // The unlocked medal ids are shared by the goal card's badge row and its unlocked count.
    val unlocked = Medals.unlockedIds(
        MedalStats.of(data, days, progress?.fraction ?: 0f, currentKm),
    )
    // This is the sum of the per-day distances. Only the edit-mode footprint card shows it; the
    // dashboard is given `currentKm` as its total instead.
    val totalKm = data.dailyKm.values.sum()

    // A Box, so the orb and the sheets can overlay the scrolling column.
    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(scrollState),
        ) {
            Spacer(Modifier.height(18.dp))
            // 标题
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("记录", color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Text(
                    text = JournalDates.shortLabel(JournalDates.todayStart()),
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(14.dp))

            // The recovery banner appears only while the journal holds a note. Dismissing it
            // clears the note through `dismissRecovery`.
            recovery?.let { note ->
                Box(Modifier.padding(horizontal = 22.dp)) {
                    JournalRecoveryBanner(note) { journal.dismissRecovery() }
                }
                Spacer(Modifier.height(12.dp))
            }

            // `showAddCard` acts as the edit-mode flag. While it is true the reorderable area
            // replaces the dashboard.
            if (showAddCard) {
                Box(Modifier.padding(horizontal = 22.dp)) {
                    // Reordering writes the whole new order back to the journal. `onAdd` appends
                    // the chosen id to the end of the current order, and `hidden` lists the ids
                    // that `JournalCardLayout` derives from that order.
                    ReorderableCardArea(
                        cards = cardOrder,
                        editing = true,
                        onEditingChange = { showAddCard = it },
                        onCardsChange = { journal.setCardOrder(it) },
                        scrollState = scrollState,
                        hidden = JournalCardLayout.hidden(cardOrder),
                        titleOf = { it.title },
                        onAdd = { id -> journal.setCardOrder(cardOrder + id) },
                        cardContent = { id ->
                            JournalCardById(
                                id = id,
                                data = data,
                                progress = progress,
                                unlocked = unlocked,
                                costSummary = costSummary,
                                totalKm = totalKm,
                                currentKm = currentKm?.takeIf { it > 0 },
                                modifier = Modifier.fillMaxWidth(),
                                onOpenGoal = { page = JournalPage.GOAL },
                                onOpenCost = { page = JournalPage.COST },
                                onOpenCheckin = { page = JournalPage.CHECKIN },
                                onOpenInsurance = { showInsurance = true },
                                onOpenMaintenance = { showMaintenance = true },
                            )
                        },
                    )
                }
            } else {
                // The dashboard gets the odometer reading as `totalKm`, only when it is positive.
                // The mileage detail page is reachable only from here, because `JournalCardById`
                // has no mileage callback.
                JournalDashBoard(
                    cards = cardOrder,
                    data = data,
                    progress = progress,
                    unlockedIds = unlocked,
                    costSummary = costSummary,
                    totalKm = currentKm?.takeIf { it > 0 },
                    onEdit = { showAddCard = true },
                    onGoal = { page = JournalPage.GOAL },
                    onCost = { page = JournalPage.COST },
                    onCheckin = { page = JournalPage.CHECKIN },
                    onInsurance = { showInsurance = true },
                    onMaintenance = { showMaintenance = true },
                    onMileage = { page = JournalPage.MILEAGE },
                )
            }

            Spacer(Modifier.height(18.dp))
            Column(Modifier.padding(horizontal = 22.dp)) {
                // Fixed footer text, placed above the spacer that keeps the last card clear of the
                // orb.
                Text(
                    text = "零记的数据只存在这台手机上，不上传、不统计。",
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "如果不喜欢零记功能，只想纯净的控车体验，\n可以在设置里面关闭功能，控车本该如此自由",
                    color = colors.textSecondary.copy(alpha = 0.78f),
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            }
            // 给悬浮球留空间，避免遮住末卡
            Spacer(Modifier.height(OrbReservedHeight))
        }

        // 记录视图悬浮球（贴在对应边缘）
        if (!showMaintenance && !showInsurance) {
            // Quadrant 1 centres the orb at the bottom, 2 puts it at the bottom start, and any
            // other value puts it at the bottom end. The orb is hidden while either sheet is open.
            val quadrant = runtime.orbPosition.value
            val orbHorizontal = when (quadrant) {
                1 -> Alignment.CenterHorizontally
                2 -> Alignment.Start
                else -> Alignment.End
            }
            val orbAlign = when (quadrant) {
                1 -> Alignment.BottomCenter
                2 -> Alignment.BottomStart
                else -> Alignment.BottomEnd
            }
            // The orb sits 76 dp above the navigation bar. It is inset 18 dp from the side only
            // when it is anchored to an edge.
            JournalOrb(
                runtime,
                Modifier
                    .align(orbAlign)
                    .navigationBarsPadding()
                    .padding(bottom = 76.dp)
                    .padding(horizontal = if (quadrant == 1) 0.dp else 18.dp),
                orbHorizontal,
            )
        }

        // A null plan from the sheet means the reminder was switched off, and the toast text
        // follows that. The sheet closes after each save.
        if (showMaintenance) {
            MaintenanceSheet(
                plan = data.maintenance,
                currentKm = currentKm?.takeIf { it > 0 },
                onDismiss = { showMaintenance = false },
                onSave = { plan ->
                    journal.setMaintenance(plan)
                    showMaintenance = false
                    toast(context, if (plan == null) "已关闭保养提醒" else "保养提醒已保存")
                },
            )
        }
        // Follows the same save contract as the maintenance sheet: a null plan turns the insurance
        // reminder off.
        if (showInsurance) {
            InsuranceSheet(
                plan = data.insurance,
                onDismiss = { showInsurance = false },
                onSave = { plan ->
                    journal.setInsurance(plan)
                    showInsurance = false
                    toast(context, if (plan == null) "已关闭保险提醒" else "保险提醒已保存")
                },
            )
        }
    }
}

/**
 * 根据 [JournalCardId] 渲染对应卡片。
 */
@Composable
private fun JournalCardById(
    id: JournalCardId,
    data: JournalData,
    progress: GoalProgress?,
    unlocked: Set<String>,
    costSummary: CostSummary,
    totalKm: Double,
    currentKm: Double?,
    modifier: Modifier,
    onOpenGoal: () -> Unit,
    onOpenCost: () -> Unit,
    onOpenCheckin: () -> Unit,
    onOpenInsurance: () -> Unit,
    onOpenMaintenance: () -> Unit,
) {
    // One branch per card id. A new `JournalCardId` entry needs a branch here before it can be
    // rendered.
    when (id) {
        JournalCardId.GOAL -> {
            GoalOverviewCard(
                data = data,
                progress = progress,
                unlocked = unlocked,
                modifier = modifier,
                onClick = onOpenGoal,
            )
        }
        JournalCardId.COST -> {
            CostOverviewCard(costSummary, modifier = modifier, onClick = onOpenCost)
        }
        // `totalKm` here is the day-sum passed in from edit mode, not the odometer reading.
        JournalCardId.FOOTPRINT -> {
            FootprintOverviewCard(
                data = data,
                totalKm = totalKm,
                modifier = modifier,
                onClick = onOpenCheckin,
            )
        }
        JournalCardId.MAINTENANCE -> {
            // `currentKm` is null unless the odometer reading is positive.
            MaintenanceCard(data.maintenance, currentKm, modifier, onOpenMaintenance)
        }
        JournalCardId.INSURANCE -> {
            InsuranceCard(data.insurance, modifier, onOpenInsurance)
        }
    }
}

// =====================================================================
// 用车目标总览
// =====================================================================

@Composable
private fun GoalOverviewCard(
    data: JournalData,
    progress: GoalProgress?,
    unlocked: Set<String>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    val goal = data.goal
    // With no goal, an empty card that invites setting one is shown instead, and the return skips
    // the progress layout.
    if (goal == null) {
        JournalEmptyCard(
            stamp = "定",
            title = "设定用车目标",
            subtitle = "写下打算陪它多久，进度自动累计",
            modifier = modifier,
            onClick = onClick,
        )
        return
    }
    JournalCard(modifier = modifier, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 左：大圆环
            Box(contentAlignment = Alignment.Center) {
                // The ring is driven by `barFraction` while the text shows `percent`. These are
                // separate fields of `GoalProgress`.
                JournalRing(
                    progress = progress?.barFraction ?: 0f,
                    modifier = Modifier.size(88.dp),
                    strokeWidth = 9.dp,
                )
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "${progress?.percent ?: 0}%",
                        color = colors.textPrimary,
                        fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text("目标进度", color = colors.textSecondary, fontSize = 9.sp)
                }
            }
            Spacer(Modifier.width(16.dp))
            // 右：剩余天数 + 预计达成
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "${goal.targetYears} 年之约",
                    color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "已陪伴 ${progress?.daysOwned ?: 0} 天 / ${goal.targetDays} 天",
                    color = colors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(5.dp))
                // Once the goal is reached, the remaining-days and ETA lines are replaced by a
                // single message.
                if (progress?.reached == true) {
                    Text(
                        "目标已达成，继续相伴",
                        color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    Text(
                        "还差 ${progress?.remainingDays ?: 0} 天",
                        color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The estimated year appears only when progress provides an ETA timestamp.
                    val etaDate = progress?.etaDate
                    if (etaDate != null) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "预计 ${yearOf(etaDate)} 年达成",
                            color = colors.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // 勋章行：每组取第一枚已解锁的，不足 5 枚用未解锁的补齐
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Takes the first unlocked medal of each group, then pads up to five with locked
            // medals in `Medals.ALL` order. For example, three groups with an unlocked medal give
            // three badges plus the first two locked medals. Fewer than five show if too few
            // locked medals exist.
            val focused = MedalGroup.entries.mapNotNull { group ->
                Medals.of(group).firstOrNull { it.id in unlocked }
            }.let { picked ->
                if (picked.size >= 5) picked.take(5)
                else picked + Medals.ALL.filter { it.id !in unlocked }.take(5 - picked.size)
            }.take(5)
            focused.forEach { medal ->
                val achieved = medal.id in unlocked
                MedalBadge(
                    medal = medal,
                    earned = achieved,
                    size = 24.dp,
                    modifier = Modifier.padding(end = 7.dp),
                )
            }
            Spacer(Modifier.weight(1f))
            // Counts every unlocked id against the size of the full medal list.
            Text(
                text = "已解锁 ${unlocked.size} / ${Medals.ALL.size}",
                color = colors.textSecondary, fontSize = 11.sp,
                modifier = Modifier.padding(start = 4.dp),
                maxLines = 1,
            )
        }
    }
}

// =====================================================================
// 用车花销总览
// =====================================================================

@Composable
private fun CostOverviewCard(
    summary: CostSummary,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    JournalCard(modifier = modifier, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("本月用车", color = colors.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text("明细", color = colors.accent, fontSize = 11.sp)
        }
        Spacer(Modifier.height(6.dp))
        // This month's total, formatted with `CostStats.money`.
        Text(
            "¥" + CostStats.money(summary.thisMonth),
            color = colors.textPrimary,
            fontSize = 26.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
        Spacer(Modifier.height(4.dp))
        // When there are no entries, a prompt replaces the stats line. Otherwise it shows the
        // daily average for the month range and the sum of every entry in `summary.months`.
        Text(
            if (summary.empty) "还没有记过一笔"
            else "日均 ¥${CostStats.moneyFine(summary.averageOf(CostRange.MONTH).value)} · " +
                "近半年 ¥${CostStats.money(summary.months.sumOf { it.amount })}",
            color = colors.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(12.dp))
        // The pill calls the same `onClick` as the card, so both open the cost page.
        if (summary.empty) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                JournalPill(text = "记第一笔", selected = true, onClick = onClick)
                Spacer(Modifier.width(10.dp))
                Text("说一句「充电 50」就行", color = colors.textSecondary, fontSize = 11.sp)
            }
        } else {
            // The bar spans all categories, while the legend below lists only the first three in
            // the order of `byCategory`.
            CategoryStackBar(summary.byCategory, summary.total)
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                summary.byCategory.take(3).forEach { (category, sum) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CategoryIcon(category, size = 20.dp)
                        Spacer(Modifier.width(5.dp))
                        Text(
                            category.label + " ¥" + CostStats.money(sum),
                            color = colors.textSecondary, fontSize = 11.sp, maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

// =====================================================================
// 足迹总览
// =====================================================================

@Composable
private fun FootprintOverviewCard(
    data: JournalData,
    totalKm: Double,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalAppColors.current
    JournalCard(modifier = modifier, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("足迹", color = colors.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text("打卡", color = colors.accent, fontSize = 11.sp)
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // The city count is the large figure, with the province count as a smaller suffix.
            Text(
                data.cityCount.toString(),
                color = colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
            Text(
                " 座城市 · ${data.provinceCount} 个省份",
                color = colors.textSecondary, fontSize = 11.sp,
                modifier = Modifier.weight(1f).padding(bottom = 4.dp),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            // The total is formatted to one decimal place, and whole numbers show none.
            Text(
                "累计 ${formatKm(totalKm)} km",
                color = colors.textSecondary, fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 4.dp),
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(10.dp))
        // 小地图
        FootprintMap(
            data.checkins,
            Modifier.fillMaxWidth().height(118.dp),
            true,
            data.wishes,
        )
        // Shows `wishCount` and the first three city names joined with "、", plus " …" when there
        // are more. For example, five wishes give three names and an ellipsis.
        if (data.wishes.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "心愿单 ${data.wishCount} 座 · " +
                    data.wishes.take(3).joinToString("、") { it.city } +
                    (if (data.wishes.size > 3) " …" else ""),
                color = colors.textSecondary, fontSize = 10.sp,
                maxLines = 1,
            )
        }
    }
}

// =====================================================================
// 横向分类堆叠条
// =====================================================================

@Composable
fun CategoryStackBar(
    byCategory: List<Pair<CostCategory, Double>>,
    total: Double,
    modifier: Modifier = Modifier,
) {
    // The track is clipped to a capsule, so segments inherit the rounded ends.
    val colors = LocalAppColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(CircleShape)
            .background(colors.barTrack),
    ) {
        // With a total of zero or less only the empty track is drawn, which avoids dividing by
        // zero.
        if (total > 0) {
            // Each segment fills its share of the width still left after the earlier segments.
            var remaining = 1f
            byCategory.forEach { (category, sum) ->
                val fraction = (sum / total).toFloat().coerceIn(0f, 1f)
                // Shares of 0.4 % or less are skipped and don't reduce `remaining`, so their width
                // stays as bare track at the end.
                if (fraction > 0.004f) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth((fraction / remaining).coerceIn(0f, 1f))
                            .height(8.dp)
                            .background(categoryColor(category.hue)),
                    )
                    remaining -= fraction
                }
            }
        }
    }
}

/**
 * Reads the theme, so it can only be called during composition.
 */
@Composable
fun categoryColor(hue: Float): Color {
    // Hue runs from 0 to 1 and is scaled to degrees, so 0.5 gives 180°. The dark theme uses a
    // lighter, less saturated variant of the same hue.
    val dark = LocalAppColors.current.isDark
    return if (dark) Color.hsl(hue * 360f, 0.52f, 0.66f) else Color.hsl(hue * 360f, 0.58f, 0.46f)
}

/**
 * Height of the bottom spacer that keeps the last card scrollable above the orb.
 */
private val OrbReservedHeight = 202.dp

/** 取一个时间戳所在的年份 */
private fun yearOf(millis: Long): Int =
    JournalDates.toLocalDate(millis).year

/** km 的紧凑展示：保留一位小数，整数时省略小数，带千分位 */
fun formatKm(km: Double): String {
    // NaN, infinite and negative inputs all display as "0".
    if (km.isNaN() || km.isInfinite() || km < 0) return "0"
    // Rounds half-up to one decimal. For example, 1234.56 becomes 12345.6, then 12346, then
    // 1234.6.
    val rounded = (km * 10).roundToLong() / 10.0
    // Whole values use integer grouping, so 1500.0 gives "1,500". Others keep one decimal, so
    // 1234.6 gives "1,234.6", and 0.04 rounds to 0.0 and shows "0".
    return if (rounded == kotlin.math.floor(rounded)) {
        String.format(Locale.CHINA, "%,d", rounded.toLong())
    } else {
        String.format(Locale.CHINA, "%,.1f", rounded)
    }
}

/** 状态在此时长内更新过则视为新鲜，不再主动刷新 */
private const val ODOMETER_FRESH_MS = 60_000L
