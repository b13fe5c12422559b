/*
 * Shows the refuel ledger: it reads refuel records from RefuelBook and consumption segments from
 * FuelLogStore, then builds a current-month summary, all-time totals and one row per record. Four
 * pieces of state drive the screen: records, segments, editing and adding. Any write goes through
 * a fresh RefuelBook and is followed by reload(), so the sums and rows are rebuilt from storage.
 * Editing an existing record or tapping the add row opens RefuelAmountDialog, whose onSave either
 * updates a record still waiting for an amount or adds a new one. fmtNum and fmtDay format every
 * number and timestamp shown on the screen.
 */
package com.garvibex.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.geely.FuelLogStore
import com.garvibex.app.geely.RefuelBook
import com.garvibex.app.geely.RefuelRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 加油记录。
 *
 * 油量与里程源自采样（每次刷新车况都记一笔），加油金额与优惠需手填。
 */
@Composable
fun RefuelBookScreen(onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val ctx = LocalContext.current
    // Both lists start empty, so the first frame shows the empty-state card until LaunchedEffect
    // has loaded the stored data.
    var records by remember { mutableStateOf<List<RefuelRecord>>(emptyList()) }
    var segments by remember { mutableStateOf<List<FuelLogStore.Segment>>(emptyList()) }
    // editing holds the record whose "改金额" was tapped, and adding is set by the "记一笔加油" row.
    // Together they decide whether the amount dialog is shown and what it is attached to.
    var editing by remember { mutableStateOf<RefuelRecord?>(null) }
    var adding by remember { mutableStateOf(false) }

    // Each call builds new store objects and replaces both lists wholesale. The delete and save
    // paths rely on this to refresh the totals, the month figures and the matched segments.
    fun reload() {
        records = RefuelBook(ctx).all()
        segments = FuelLogStore(ctx).segments()
    }
    // 初始加载：兜底把现有 fuellog 里的加油补录一次。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once while the screen stays in composition. seedFrom is
        // called before all(), so refuels already in the fuel log show up in the very first load.
        val book = RefuelBook(ctx)
        val store = FuelLogStore(ctx)
        book.seedFrom(store.refuels())
        records = book.all()
        segments = store.segments()
    }

    // 本月汇总
    val cal = Calendar.getInstance()
    // Calendar.getInstance() starts from the current moment in the default time zone. Setting the
    // day to 1 and the hour, minute and second to 0 moves any moment on the 17th back to the 1st
    // at 00:00.
    cal.set(Calendar.DAY_OF_MONTH, 1); cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0); cal.set(Calendar.SECOND, 0)
    val monthStart = cal.timeInMillis
    // Any record timed at or after the start of the month counts as this month.
    val thisMonth = records.filter { it.time >= monthStart }
    // Spend sums the net amount, that is, after the discount. monthDiscount is summed on its own.
    val monthSpend = thisMonth.sumOf { it.amount }
    val monthLiters = thisMonth.sumOf { it.liters }
    val monthDiscount = thisMonth.sumOf { it.discount }
    // The 0.1 L guard avoids dividing by zero or by a tiny volume. For example, ¥300 over 40 L
    // gives 7.5 per litre.
    val monthAvgPrice = if (monthLiters > 0.1) monthSpend / monthLiters else 0.0
    // A record is pending only when both the net and the gross amount are at most 0. A fully
    // discounted record with amountOrig 300 and amount 0 is not pending.
    val pendingAmount = thisMonth.count { it.amount <= 0 && it.amountOrig <= 0 }

    val totalSpend = records.sumOf { it.amount }
    val totalLiters = records.sumOf { it.liters }
    // Distance and consumption come from the segments, not the records, and cover all history.
    // avgPer100 stays null unless there is more than 1 km and some fuel used. For example, 42 L
    // over 600 km gives 7.0. The same all-time value feeds both the month card and the totals
    // card.
    val totalKm = segments.sumOf { it.km }
    val avgPer100 = if (totalKm > 1.0 && segments.sumOf { it.usedLiters } > 0.0)
        segments.sumOf { it.usedLiters } / totalKm * 100.0 else null

    Column(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(12.dp))
        SettingsTopBar("加油记录", onBack)
        Spacer(modifier = Modifier.height(14.dp))

        SettingsCard("本月加油") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Shows "¥--" when no net spend is recorded this month.
                Text(if (monthSpend > 0) "¥${fmtNum(monthSpend)}" else "¥--",
                    color = if (monthSpend > 0) colors.accent else colors.textSecondary,
                    fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.width(10.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("均价", color = colors.textSecondary, fontSize = 10.5.sp)
                    Text(if (monthAvgPrice > 0) "¥${fmtNum(monthAvgPrice)}/L" else "--",
                        color = colors.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                MiniStat("次数", "${thisMonth.size}", Modifier.weight(1f))
                MiniStat("升数", if (monthLiters > 0) "${fmtNum(monthLiters)} L" else "--", Modifier.weight(1f))
                val oilText = avgPer100?.let { String.format(java.util.Locale.CHINA, "%.1f L", it) } ?: "--"
                MiniStat("百公里油耗", oilText, Modifier.weight(1f))
            }
            // The footnote appears only if there is a discount or a pending record. Its parts are
            // joined with " · ", for example "优惠 ¥20 · 2 笔待补金额".
            if (monthDiscount > 0 || pendingAmount > 0) {
                Spacer(modifier = Modifier.height(10.dp))
                val bits = buildList {
                    if (monthDiscount > 0) add("优惠 ¥${fmtNum(monthDiscount)}")
                    if (pendingAmount > 0) add("$pendingAmount 笔待补金额")
                }.joinToString(" · ")
                Text(bits, color = colors.textSecondary, fontSize = 11.sp)
            }
        }
        Spacer(modifier = Modifier.height(14.dp))

        SettingsCard("累计") {
            InfoRow("加油次数", "${records.size} 次")
            Spacer(modifier = Modifier.height(8.dp))
            InfoRow("累计升数", if (totalLiters > 0) "${fmtNum(totalLiters)} L" else "--")
            Spacer(modifier = Modifier.height(8.dp))
            InfoRow("累计花费", if (totalSpend > 0) "¥${fmtNum(totalSpend)}" else "--")
            Spacer(modifier = Modifier.height(8.dp))
            InfoRow("统计里程", if (totalKm > 0) "${fmtNum(totalKm)} km" else "--")
            Spacer(modifier = Modifier.height(8.dp))
            InfoRow("平均油耗",
                avgPer100?.let { String.format(java.util.Locale.CHINA, "%.1f L/100km", it) } ?: "--")
        }
        Spacer(modifier = Modifier.height(14.dp))

        SettingsCard(null) {
            // The subtitle changes when records are still waiting for an amount. Tapping the row
            // only sets adding, which opens the dialog further down.
            ClickRow("记一笔加油",
                if (pendingAmount > 0) "有 $pendingAmount 笔只差金额，补上就能算每公里成本" else "补录这次加油的金额与优惠",
                null, Icons.Filled.Add, false) { adding = true }
        }
        Spacer(modifier = Modifier.height(14.dp))
        Text("加油明细", color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(8.dp))

        if (records.isEmpty()) {
            SettingsCard(null) {
                Text("还没有加油记录。\n\nApp 每次刷新车况都会记一次油量与里程；发现油量突然上涨时，会自动把这一次识别成「加过油」并记进账本，你只要补上金额就行。",
                    color = colors.textSecondary, fontSize = 11.5.sp, lineHeight = 18.sp)
            }
        } else {
            records.forEach { rec ->
                val seg = segments.firstOrNull { kotlin.math.abs(it.endTime - rec.time) < 60_000L }
                RefuelRow(rec, seg, onEdit = { editing = rec },
                    onDelete = {
                        RefuelBook(ctx).delete(rec.id); reload()
                    })
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Text("油量与里程由每次刷新车况自动采样，账本与金额只存在本机，不上传任何服务器。",
            color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp)
        Spacer(modifier = Modifier.height(24.dp))
    }

    // 补录金额弹窗：editing 给既有记录补录；新增时挑第一笔待补录记录。
    val pendingRec = editing ?: if (adding) records.firstOrNull { it.amount <= 0 && it.amountOrig <= 0 } else null
    // Editing takes priority over adding. When adding, the first record with neither a net nor a
    // gross amount is reused; if none exists, the dialog still opens and pendingRec stays null, so
    // saving creates a new record.
    if (pendingRec != null || adding) {
        // When editing, the title shows the record's date and litres. For a reused pending record
        // it shows only the approximate litres, and it is null when a brand-new record will be
        // created. The amount field is pre-filled with the gross amountOrig first, so a record
        // with amountOrig 300 and amount 280 opens with "300". In the add flow, both fields start
        // empty.
        RefuelAmountDialog(
            title = editing?.let { "${fmtDay(it.time)} · ${fmtNum(it.liters)} L" }
                ?: pendingRec?.let { "本次约 ${fmtNum(it.liters)} L" },
            initialAmount = editing?.let { if (it.amountOrig > 0) fmtNum(it.amountOrig)
                                            else if (it.amount > 0) fmtNum(it.amount) else "" } ?: "",
            initialDiscount = editing?.let { if (it.discount > 0) fmtNum(it.discount) else "" } ?: "",
            onDismiss = { editing = null; adding = false },
            onSave = { amount, discount ->
                val book = RefuelBook(ctx)
                val keep = pendingRec
                if (keep != null) {
                    // Net is gross minus discount, floored at 0. So 300 and 20 stores 280, while a
                    // 350 discount on 300 stores 0, yet the record still counts as filled because
                    // amountOrig is 300.
                    book.update(keep.copy(
                        amount = (amount - discount).coerceAtLeast(0.0),
                        amountOrig = amount, discount = discount
                    ))
                } else {
                    // 没有可挂的待补录记录，当作新记录记一笔
                    val now = System.currentTimeMillis()
                    // With no record to attach to, the new record takes its fuel data from the
                    // most recent refuel in the log, unless a record dated at or after it already
                    // holds it. Otherwise liters, percents and odometer all stay 0.
                    val last = FuelLogStore(ctx).refuels().lastOrNull()?.takeIf { r -> records.none { it.time >= r.after.t } }
                    // Litres come from the fuel level before and after that logged refuel, clamped
                    // at 0. id and time both reuse the same current-millisecond value.
                    val liters = last?.let { (it.after.liters - it.before.liters).coerceAtLeast(0.0) } ?: 0.0
                    book.add(RefuelRecord(
                        id = now, time = now, liters = liters,
                        percentFrom = last?.before?.percent ?: 0.0,
                        percentTo = last?.after?.percent ?: 0.0,
                        odometer = last?.after?.odo ?: 0.0,
                        amount = (amount - discount).coerceAtLeast(0.0),
                        amountOrig = amount, discount = discount
                    ))
                }
                editing = null; adding = false
                reload()
                Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
            }
        )
    }
}

/**
 * Draws one ledger card with the time, amount, fuel detail line, optional previous-segment
 * consumption, and edit/delete actions. onEdit and onDelete are supplied by the list above, which
 * sets editing or deletes and reloads.
 */
@Composable
private fun RefuelRow(rec: RefuelRecord, segment: FuelLogStore.Segment?, onEdit: () -> Unit, onDelete: () -> Unit) {
    val colors = LocalAppColors.current
    SettingsCard(null) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(fmtDay(rec.time), color = colors.textSecondary, fontSize = 11.sp)
            Spacer(modifier = Modifier.weight(1f))
            // When hasDiscount holds, the gross amount is shown struck through before the net
            // amount.
            if (rec.hasDiscount) {
                Text("¥${fmtNum(rec.amountOrig)}", color = colors.textSecondary, fontSize = 11.sp, textDecoration = TextDecoration.LineThrough)
                Spacer(modifier = Modifier.width(8.dp))
            }
            // Uses the same rule as pendingAmount on the screen, so a row shows "¥ 待补" exactly
            // when it is counted as pending.
            val amountKnown = rec.amount > 0 || rec.amountOrig > 0
            Text(if (amountKnown) "¥${fmtNum(rec.amount)}" else "¥ 待补",
                color = if (amountKnown) colors.accent else colors.textSecondary,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(modifier = Modifier.height(8.dp))
        val detail = buildString {
            append("${fmtNum(rec.liters)} L")
            // The percentage range is omitted when both ends are 0. That is the case for new
            // records created without a matching fuel-log refuel.
            if (rec.percentFrom > 0 || rec.percentTo > 0)
                append("   ${fmtNum(rec.percentFrom)}%→${fmtNum(rec.percentTo)}%")
            // price is nullable and is appended only when present.
            rec.price?.let { append("   ¥${fmtNum(it)}/L") }
            if (rec.discount > 0) append("   省 ¥${fmtNum(rec.discount)}")
            if (rec.odometer > 0) append("   ${fmtNum(rec.odometer)} km")
        }
        Text(detail, color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp)
        // 加油前那一段（上段）的百公里油耗
        if (segment?.per100 != null) {
            Spacer(modifier = Modifier.height(10.dp))
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.border))
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("上段 ${fmtNum(segment.km)} km", color = colors.textSecondary, fontSize = 10.sp)
                Spacer(modifier = Modifier.weight(1f))
                Text(String.format(java.util.Locale.CHINA, "%.1f L/100km", segment.per100),
                    color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Text("改金额", color = colors.textSecondary, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onEdit).padding(horizontal = 10.dp, vertical = 5.dp))
            Spacer(modifier = Modifier.width(4.dp))
            // Delete has no confirmation step, and tapping it calls onDelete directly.
            Text("删除", color = Color(0xFFFF6B6B), fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onDelete).padding(horizontal = 10.dp, vertical = 5.dp))
        }
    }
}

/**
 * Stacks a small label over a value. The caller passes weight(1f) for each stat, so the three
 * stats split the row equally.
 */
@Composable
private fun MiniStat(label: String, value: String, modifier: Modifier = Modifier) {
    val colors = LocalAppColors.current
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = colors.textSecondary, fontSize = 10.5.sp)
        Spacer(modifier = Modifier.height(3.dp))
        Text(value, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Keeps the raw text of both fields locally and re-parses it on every recomposition. The parsed
 * doubles are passed to onSave, and the dialog never writes to storage itself.
 */
@Composable
private fun RefuelAmountDialog(
    title: String?,
    initialAmount: String,
    initialDiscount: String,
    onDismiss: () -> Unit,
    onSave: (amount: Double, discount: Double) -> Unit
) {
    val colors = LocalAppColors.current
    // remember has no keys, so the initial values are read only when the dialog enters
    // composition. Closing and reopening it starts fresh from the new initial values.
    var amount by remember { mutableStateOf(initialAmount) }
    var discount by remember { mutableStateOf(initialDiscount) }
    // Blank or unparseable text becomes 0.0. For example, "12,5" parses to 0, so saving with such
    // input records a zero amount.
    val amountVal = amount.trim().toDoubleOrNull() ?: 0.0
    val discountVal = discount.trim().toDoubleOrNull() ?: 0.0
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(amountVal, discountVal) }) { Text("保存", color = colors.accent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = colors.textSecondary) } },
        title = { Text("记一笔加油", color = colors.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The subtitle line and its spacing are skipped when the title is null or blank.
                title?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = colors.textSecondary, fontSize = 11.sp)
                    Spacer(modifier = Modifier.height(10.dp))
                }
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it.take(10) },
                    label = { Text("加油金额（元）", color = colors.textSecondary) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.textPrimary, unfocusedTextColor = colors.textPrimary,
                        focusedBorderColor = colors.accent, unfocusedBorderColor = colors.border,
                        cursorColor = colors.accent
                    )
                )
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedTextField(
                    value = discount,
                    onValueChange = { discount = it.take(10) },
                    label = { Text("优惠（元，可空）", color = colors.textSecondary) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.textPrimary, unfocusedTextColor = colors.textPrimary,
                        focusedBorderColor = colors.accent, unfocusedBorderColor = colors.border,
                        cursorColor = colors.accent
                    )
                )
                // The net preview uses the same floor-at-0 subtraction as onSave. It appears only
                // once a positive amount parses.
                if (amountVal > 0) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("实付 ¥${fmtNum((amountVal - discountVal).coerceAtLeast(0.0))}",
                        color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        },
        containerColor = colors.panelBg
    )
}

/**
 * Whole values print without decimals, and others are rounded to one decimal. For example, 40.0
 * gives "40" and 7.46 gives "7.5".
 */
private fun fmtNum(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else String.format(java.util.Locale.CHINA, "%.1f", v)

/**
 * Formats with the default time zone as year-month-day hour:minute, creating a new formatter on
 * each call.
 */
private fun fmtDay(t: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(t))
