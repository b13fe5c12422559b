/*
 * Builds the insurance and maintenance reminder cards and the bottom sheets that edit them.
 * insuranceHeadline and maintenanceHeadline turn a plan into a ReminderHeadline, and its expired
 * and soon flags pick the number's colour through reminderColor. A null plan shows a guide card
 * instead of a reminder. Each sheet keeps its form as text state seeded from the existing plan or
 * from defaults. On every recomposition it rebuilds a candidate plan and enables saving only when
 * that candidate parses and reports valid. Saving passes the candidate to onSave, clearing passes
 * null, and tapping the scrim calls onDismiss.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.journal.CostStats
import com.garvibex.app.journal.InsurancePlan
import com.garvibex.app.journal.JournalDates
import com.garvibex.app.journal.MaintenancePlan
import com.garvibex.app.journal.kmText
import kotlin.math.abs
import kotlin.math.roundToInt

/** 提醒数值的颜色：过期红、临近橙、其余强调色。 */
@Composable
fun reminderColor(expired: Boolean, soon: Boolean): Color = when {
    // Expired is checked first, so a headline with both flags set would show red.
    expired -> Color(0xFFE5484D)
    soon -> com.garvibex.app.ui.theme.StatusWarn
    else -> LocalAppColors.current.accent
}

/** 保险提醒的大字：剩余天数；30 天内算临近，过了到期日算过期。 */
fun insuranceHeadline(plan: InsurancePlan): ReminderHeadline {
    // A negative count means the expiry date has passed. The number shown is the absolute value,
    // so 5 days overdue reads 5 with the label 已过期.
    val days = plan.remainingDays()
    val expire = JournalDates.shortLabel(plan.expireDate())
    // A blank company name falls back to 保险 in both subtitle forms.
    val company = plan.company.ifBlank { "保险" }
    // soon covers 0 through 30 inclusive: expiring today (0 days) counts as near, while 31 days
    // does not.
    return ReminderHeadline(
        value = abs(days).toString(),
        unit = "天",
        label = if (days < 0) "已过期" else "后到期",
        subtitle = if (days < 0) "$company 已于 $expire 到期，记得续保" else "$company · $expire 到期",
        expired = days < 0,
        soon = days in 0..30,
    )
}

/**
 * 保养提醒的大字：按时间与按里程两头，取剩余占周期比例更小的那头；
 * 缺当前里程时只看时间。剩 10% 以内算临近，超出算过期。
 */
fun maintenanceHeadline(plan: MaintenancePlan, totalKm: Double?): ReminderHeadline {
    val days = plan.remainingDays()
    val km = plan.remainingKm(totalKm)
    // The km side wins only when a km remainder exists and either there is no time remainder or
    // the km fraction is smaller. A missing fraction counts as 1.0, so that side never wins the
    // comparison. Example: a km fraction of 0.2 against a time fraction of 0.5 picks km.
    val byKm = km != null && (days == null ||
        (plan.remainingKmFraction(totalKm) ?: 1.0) < (plan.remainingDaysFraction() ?: 1.0))
    // The fraction decides the soon flag; if the chosen side has none it defaults to 1.0, which is
    // never near.
    val fraction = (if (byKm) plan.remainingKmFraction(totalKm) else plan.remainingDaysFraction()) ?: 1.0
    // km!! holds because byKm requires km != null. When neither remainder exists, left is 0 days.
    val left = if (byKm) km!! else (days ?: 0).toDouble()
    // Km remainders go through kmText and day counts are rounded to whole numbers. Both show the
    // absolute value, and the label carries the sign. As for soon: a fraction of 0.09 counts as
    // near, while 0.1 does not.
    return ReminderHeadline(
        value = if (byKm) kmText(abs(left)) else abs(left).roundToInt().toString(),
        unit = if (byKm) "km" else "天",
        label = if (left < 0) "已超出" else "后保养",
        subtitle = if (left < 0) "已过保养点，尽快去做保养" else "上次 ${JournalDates.shortLabel(plan.lastDate)} · ${kmText(plan.lastKm)} km",
        expired = left < 0,
        soon = left >= 0 && fraction < 0.1,
    )
}

@Composable
fun InsuranceCard(plan: InsurancePlan?, modifier: Modifier = Modifier, onOpen: () -> Unit) {
    // A null plan means no reminder is set, so the guide card opens the same editor through
    // onOpen.
    if (plan == null) {
        JournalEmptyCard("保", "保险续费", "记下购买时间，到期前提醒你", modifier, onOpen)
        return
    }
    ReminderCard("保险续费", insuranceHeadline(plan), modifier, onOpen)
}

@Composable
fun MaintenanceCard(plan: MaintenancePlan?, currentKm: Double?, modifier: Modifier = Modifier, onOpen: () -> Unit) {
    if (plan == null) {
        JournalEmptyCard("养", "保养提醒", "填上次保养的时间与里程", modifier, onOpen)
        return
    }
    ReminderCard("保养提醒", maintenanceHeadline(plan, currentKm), modifier, onOpen)
}

@Composable
private fun ReminderCard(title: String, h: ReminderHeadline, modifier: Modifier, onOpen: () -> Unit) {
    val c = LocalAppColors.current
    JournalCard(modifier = modifier, onClick = onOpen) {
        Text(title, color = c.textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // Only the big number takes the status colour; the unit and label stay secondary.
            Text(h.value, color = reminderColor(h.expired, h.soon), fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Text(" ${h.unit} ${h.label}", color = c.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        }
        Spacer(Modifier.height(4.dp))
        Text(h.subtitle, color = c.textSecondary, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
fun InsuranceSheet(plan: InsurancePlan?, onDismiss: () -> Unit, onSave: (InsurancePlan?) -> Unit) {
    // remember has no key, so these fields are seeded from plan once, when the sheet enters
    // composition. A plan that changes while the sheet is open does not reset them.
    var company by remember { mutableStateOf(plan?.company.orEmpty()) }
    var start by remember { mutableStateOf(JournalDates.dayKey(plan?.startDate ?: JournalDates.todayStart())) }
    var months by remember { mutableStateOf((plan?.months ?: 12).toString()) }
    // A missing or zero premium starts as an empty field rather than 0.
    var premium by remember { mutableStateOf(plan?.premium?.takeIf { it > 0 }?.let { CostStats.moneyFine(it) }.orEmpty()) }
    // Rebuilt from the raw text on every recomposition. An unparsable date gives null, and
    // unparsable months or premium become 0 and 0.0 before valid is checked.
    val built = JournalDates.parseDayKey(start)?.let { date ->
        InsurancePlan(
            company = company.trim(),
            startDate = JournalDates.startOfDay(date),
            months = months.toIntOrNull() ?: 0,
            premium = premium.toDoubleOrNull() ?: 0.0,
        ).takeIf { it.valid }
    }
    // canSave follows built, and the clear pill appears only when an existing plan is being
    // edited.
    ReminderSheet("保险续费", built != null, plan != null, onDismiss, { onSave(built) }, { onSave(null) }) {
        JournalInput(company, { company = it }, "保险公司（可不填）", Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        JournalInput(start, { start = it }, "起保日期 yyyy-MM-dd", Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        JournalInput(months, { months = it }, "保期（月）", Modifier.fillMaxWidth(), KeyboardType.Number)
        Spacer(Modifier.height(8.dp))
        JournalInput(premium, { premium = it }, "保费（元，可不填）", Modifier.fillMaxWidth(), KeyboardType.Decimal)
    }
}

@Composable
fun MaintenanceSheet(
    plan: MaintenancePlan?,
    currentKm: Double?,
    onDismiss: () -> Unit,
    onSave: (MaintenancePlan?) -> Unit,
) {
    var mode by remember { mutableStateOf(plan?.mode ?: MaintenancePlan.Mode.BOTH) }
    var last by remember { mutableStateOf(JournalDates.dayKey(plan?.lastDate ?: JournalDates.todayStart())) }
    // The starting km prefers the saved plan, then the current odometer, then 0, rounded to a
    // whole number for the text field.
    var lastKm by remember { mutableStateOf((plan?.lastKm ?: currentKm ?: 0.0).roundToInt().toString()) }
    var months by remember { mutableStateOf((plan?.months ?: 12).toString()) }
    var km by remember { mutableStateOf((plan?.km ?: 10_000.0).roundToInt().toString()) }
    // An unparsable interval km becomes -1.0 and unparsable months become 0, leaving valid to
    // decide whether the plan can be saved.
    val built = JournalDates.parseDayKey(last)?.let { date ->
        MaintenancePlan(
            mode = mode,
            lastDate = JournalDates.startOfDay(date),
            lastKm = lastKm.toDoubleOrNull() ?: 0.0,
            months = months.toIntOrNull() ?: 0,
            km = km.toDoubleOrNull() ?: -1.0,
        ).takeIf { it.valid }
    }
    ReminderSheet("保养提醒", built != null, plan != null, onDismiss, { onSave(built) }, { onSave(null) }) {
        // The segments follow Mode.entries order, so indexOf(mode) and the tapped index refer to
        // the same entry.
        JournalSegmented(
            MaintenancePlan.Mode.entries.map { it.label },
            MaintenancePlan.Mode.entries.indexOf(mode),
            { mode = MaintenancePlan.Mode.entries[it] },
        )
        Spacer(Modifier.height(8.dp))
        JournalInput(last, { last = it }, "上次保养日期 yyyy-MM-dd", Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        JournalInput(lastKm, { lastKm = it }, "上次保养时的总里程（km）", Modifier.fillMaxWidth(), KeyboardType.Number)
        Spacer(Modifier.height(8.dp))
        JournalInput(months, { months = it }, "每隔几个月", Modifier.fillMaxWidth(), KeyboardType.Number)
        Spacer(Modifier.height(8.dp))
        JournalInput(km, { km = it }, "每隔多少公里", Modifier.fillMaxWidth(), KeyboardType.Number)
    }
}

/** 底部弹层：标题、表单、「关闭提醒 / 保存」。点空白处关闭。 */
@Composable
private fun ReminderSheet(
    title: String,
    canSave: Boolean,
    canClear: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onClear: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalAppColors.current
    // The full-screen scrim is clickable and dismisses the sheet. The panel applies consumeClicks,
    // so taps on the form never reach the scrim.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = DIALOG_SCRIM)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // imePadding lifts the panel above the soft keyboard while a field is being edited.
        Column(
            Modifier.fillMaxWidth().imePadding()
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(c.dialogBg)
                .consumeClicks()
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary)
            Spacer(Modifier.height(14.dp))
            content()
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (canClear) JournalPill("关闭提醒", false, onClear)
                Spacer(Modifier.weight(1f))
                JournalPill("取消", false, onDismiss)
                // The save pill is styled by canSave and also guards the call, so tapping it with
                // an invalid form does nothing.
                JournalPill("保存", canSave, { if (canSave) onSave() })
            }
            Spacer(Modifier.height(120.dp))
        }
    }
}
