package com.garvibex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.OwnershipStats
import com.garvibex.app.journal.CarGoal
import com.garvibex.app.journal.GoalProgress
import com.garvibex.app.journal.JournalDates
import com.garvibex.app.journal.MedalGroup
import com.garvibex.app.journal.MedalStats
import com.garvibex.app.journal.Medals

/** 用车目标页：设定年限 / 落地价 / 提车日，看进度与全部勋章。 */
@Composable
fun JournalGoalScreen(runtime: AppRuntime, onBack: () -> Unit) {
    val c = LocalAppColors.current
    val context = LocalContext.current
    val journal = runtime.journal
    val data by journal.data
    val status by runtime.statusFlow.collectAsState()
    val energy by runtime.mileageEnergyFlow.collectAsState()
    val goal = data.goal
    val progress = goal?.let(GoalProgress::of)
    val days = progress?.daysOwned ?: data.ownershipDays ?: 0
    val stats = MedalStats.of(data, days, progress?.fraction ?: 0f,
        OwnershipStats.currentKm(status?.totalMileage, energy?.totalMileageKm))
    val unlocked = Medals.unlockedIds(stats)

    var years by remember { mutableStateOf(goal?.targetYears ?: CarGoal.SUGGESTED_YEARS[1]) }
    var price by remember { mutableStateOf(goal?.landingPrice?.takeIf { it > 0 }?.toLong()?.toString().orEmpty()) }
    // 没有目标时，用「拥车天数」倒推提车日作默认值
    var delivery by remember {
        mutableStateOf(JournalDates.dayKey(goal?.deliveryDate
            ?: data.ownershipDays?.let { GoalProgress.deliveryFromOwnershipDays(it) } ?: JournalDates.todayStart()))
    }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp),
    ) {
        JournalTopBar("用车目标", onBack)
        Spacer(Modifier.height(16.dp))
        if (progress != null) {
            JournalCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    JournalRing(progress.barFraction, Modifier.size(84.dp), strokeWidth = 9.dp) {
                        Text("${progress.percent}%", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.size(16.dp))
                    Column {
                        Text("${goal?.targetYears} 年之约", color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text("已陪伴 ${progress.daysOwned} 天 / ${progress.targetDays} 天", color = c.textSecondary, fontSize = 12.sp)
                        Text(
                            if (progress.reached) "目标已达成，继续相伴" else "还差 ${progress.remainingDays} 天",
                            color = c.accent, fontSize = 12.sp,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        JournalSection("设定目标") {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CarGoal.SUGGESTED_YEARS.forEach { y -> JournalPill("$y 年", y == years, { years = y }) }
                }
                Spacer(Modifier.height(10.dp))
                JournalInput(price, { price = it }, "落地价（元，可不填）", Modifier.fillMaxWidth(), KeyboardType.Number)
                Spacer(Modifier.height(8.dp))
                JournalInput(delivery, { delivery = it }, "提车日期 yyyy-MM-dd", Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    JournalPill("保存目标", true, {
                        val g = JournalDates.parseDayKey(delivery)?.let {
                            CarGoal(years, price.toDoubleOrNull() ?: 0.0, JournalDates.startOfDay(it))
                        }
                        if (g == null || !g.valid) toast(context, "提车日期格式不对") else {
                            journal.setGoal(g)
                            toast(context, "目标已保存")
                        }
                    })
                    if (goal != null) JournalPill("清除目标", false, { journal.clearGoal() })
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        JournalSection("勋章", "已解锁 ${unlocked.size} / ${Medals.ALL.size}") {
            Column {
                MedalGroup.entries.forEach { group ->
                    val list = Medals.of(group)
                    Text(
                        "${group.label} ${Medals.unlockedCount(group, stats)}/${list.size}",
                        color = c.textSecondary, fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        list.forEach { MedalBadge(it, it.id in unlocked, size = 30.dp) }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
