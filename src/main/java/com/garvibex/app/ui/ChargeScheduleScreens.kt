/*
 * Two schedule screens, one for a charging window and one for a single preheat start time, keep
 * the user's picks in local Compose state and pass them to onConfirm only when the confirm button
 * is tapped. Both pages are built from the same private parts: a top bar with a close circle,
 * TimeWheel for hour and minute, WeekdayPicker for the repeat days, and a styled confirm button.
 * Each TimeWheel holds two WheelColumn lists that snap to whole rows. Once scrolling stops, a list
 * reports its middle row through onHour or onMinute, which writes the screen's state and
 * recomposes it. Times come in and go out as strings through ChargeSchedule.parseTime and
 * formatTime.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.ChargeSchedule
import java.util.Locale
import kotlin.math.abs

/**
 * 预约充电 / 电池预热子页：滚轮时间选择 + 星期重复。
 */

/** 预约充电：开始/结束时间、重复星期，以及到停止时间未充满时是否继续充电。 */
@Composable
fun ScheduledChargeScreen(
    start: String,
    end: String,
    days: Set<Int>,
    initialContinue: Boolean,
    onConfirm: (start: String, end: String, days: Set<Int>, continueIfNotReached: Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val colors = LocalAppColors.current
    // parseTime yields a nullable hour-minute pair. A start string it cannot read falls back to
    // 23:00, and an unreadable end string falls back to 07:00, so the wheels always have a value
    // to open on.
    val s0 = ChargeSchedule.parseTime(start) ?: (23 to 0)
    val e0 = ChargeSchedule.parseTime(end) ?: (7 to 0)
    // remember has no keys, so these copies are taken from the arguments only on first
    // composition. A new start, end or days passed in later does not reset what the user has
    // scrolled to.
    var sh by remember { mutableIntStateOf(s0.first) }
    var sm by remember { mutableIntStateOf(s0.second) }
    var eh by remember { mutableIntStateOf(e0.first) }
    var em by remember { mutableIntStateOf(e0.second) }
    // An empty incoming set is replaced by ChargeSchedule.ALL_DAYS. WeekdayPicker never emits an
    // empty set afterwards.
    var dayset by remember { mutableStateOf(if (days.isEmpty()) ChargeSchedule.ALL_DAYS else days) }
    var keep by remember { mutableStateOf(initialContinue) }
    // This is recomputed on every recomposition from the live wheel values. The label on the end
    // wheel therefore appears or disappears as soon as either wheel settles on a new row.
    val overnight = ChargeSchedule.isOvernight(
        ChargeSchedule.formatTime(sh, sm), ChargeSchedule.formatTime(eh, em))

    // verticalScroll lets the whole form scroll on short screens. The inset paddings keep the top
    // bar and the bottom button clear of the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChargeSubTopBar(title = "预约充电", onBack = onClose)
        Spacer(Modifier.height(6.dp))
        Text("开始时间", color = colors.textPrimary, fontSize = 15.sp,
            fontWeight = FontWeight.Medium, modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        // The lambdas write straight into the remembered state. WheelColumn calls them after a
        // scroll settles, and once at start if the value is not on the wheel's grid.
        TimeWheel(hour = sh, minute = sm, onHour = { sh = it }, onMinute = { sm = it })
        Spacer(Modifier.height(14.dp))
        Text("结束时间", color = colors.textPrimary, fontSize = 15.sp,
            fontWeight = FontWeight.Medium, modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        // 跨日时标注「次日」，避免结束时刻数值小于开始时刻造成歧义。
        TimeWheel(hour = eh, minute = em, onHour = { eh = it }, onMinute = { em = it },
            trailingLabel = if (overnight) "次日" else null)
        Spacer(Modifier.height(22.dp))
        Text("重复", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(10.dp))
        WeekdayPicker(selected = dayset, onChange = { dayset = it })
        Spacer(Modifier.height(20.dp))
        ContinueChargeOption(checked = keep, onToggle = { keep = !keep })
        Spacer(Modifier.height(24.dp))
        // Values are formatted only here, so nothing leaves the screen until confirm. Closing
        // through the top bar never calls onConfirm.
        ChargeConfirmButton(text = "确定", onClick = {
            onConfirm(
                ChargeSchedule.formatTime(sh, sm),
                ChargeSchedule.formatTime(eh, em),
                dayset,
                keep,
            )
        })
        Spacer(Modifier.height(24.dp))
    }
}

/** 预热同为单时间，单独成屏：去掉结束时间与「到停止时间」选项。 */
@Composable
fun ScheduledPreheatScreen(
    start: String,
    days: Set<Int>,
    onConfirm: (start: String, days: Set<Int>) -> Unit,
    onClose: () -> Unit,
) {
    val colors = LocalAppColors.current
    // This uses the same fallback scheme as the charge screen, with 07:30 when the start string
    // cannot be parsed. 30 is on the five-minute grid, so the minute wheel does not report a
    // corrected value at start.
    val s0 = ChargeSchedule.parseTime(start) ?: (7 to 30)
    var sh by remember { mutableIntStateOf(s0.first) }
    var sm by remember { mutableIntStateOf(s0.second) }
    var dayset by remember { mutableStateOf(if (days.isEmpty()) ChargeSchedule.ALL_DAYS else days) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChargeSubTopBar(title = "电池预热", onBack = onClose)
        Spacer(Modifier.height(6.dp))
        Text("开始时间", color = colors.textPrimary, fontSize = 15.sp,
            fontWeight = FontWeight.Medium, modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        TimeWheel(hour = sh, minute = sm, onHour = { sh = it }, onMinute = { sm = it })
        Spacer(Modifier.height(22.dp))
        Text("重复", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(10.dp))
        WeekdayPicker(selected = dayset, onChange = { dayset = it })
        Spacer(Modifier.height(24.dp))
        // Only the start time and the days are passed on, since this screen has no end wheel and
        // no continue option.
        ChargeConfirmButton(text = "确定", onClick = {
            onConfirm(ChargeSchedule.formatTime(sh, sm), dayset)
        })
        Spacer(Modifier.height(24.dp))
    }
}

// ---- 子页公共顶栏：居中标题 + 右侧圆形关闭按钮 ----
@Composable
private fun ChargeSubTopBar(title: String, onBack: () -> Unit) {
    val colors = LocalAppColors.current
    // The title is centered on the full bar width, not on the space left of the button, so the 34
    // dp close circle does not push it aside.
    Box(modifier = Modifier.fillMaxWidth().height(56.dp)) {
        Text(
            text = title,
            color = colors.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.Center),
        )
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(34.dp)
                .clip(CircleShape)
                .background(colors.panelBg)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            val lineColor = colors.textSecondary
            // 两条对角线组成的「×」。
            Canvas(modifier = Modifier.size(13.dp)) {
                // The stroke width is converted from dp inside the draw scope, so the cross scales
                // with screen density. The lines run corner to corner of the 13 dp canvas.
                val w = 1.8f.dp.toPx()
                drawLine(lineColor, Offset(0f, 0f),
                    Offset(size.width, size.height), w,
                    StrokeCap.Round)
                drawLine(lineColor, Offset(size.width, 0f),
                    Offset(0f, size.height), w,
                    StrokeCap.Round)
            }
        }
    }
}

// ---- iOS 风时间滚轮：两列吸附，居中高亮行 ----
private val WheelItemHeight = 40.dp
/**
 * Hours cover every value from 0 to 23. MINUTES holds only the twelve multiples of five from 0 to
 * 55, so any other minute is mapped to its nearest multiple by nearestIndex.
 */
private val HOURS = (0..23).toList()
private val MINUTES = (0..55 step 5).toList()

@Composable
private fun TimeWheel(
    hour: Int,
    minute: Int,
    onHour: (Int) -> Unit,
    onMinute: (Int) -> Unit,
    trailingLabel: String? = null,
) {
    val colors = LocalAppColors.current
    // 有标签时放在左侧，右侧留出同宽空白，使两列滚轮保持居中。
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (trailingLabel != null) {
            Box(modifier = Modifier.width(34.dp), contentAlignment = Alignment.CenterStart) {
                Text(trailingLabel, color = colors.textSecondary, fontSize = 13.sp)
            }
        }
        // weight(1f) on both columns splits the width left after the label and the colon evenly
        // between the two wheels.
        WheelColumn(items = HOURS, selected = hour, onSelect = onHour, modifier = Modifier.weight(1f))
        Text(":", color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 4.dp))
        WheelColumn(items = MINUTES, selected = minute, onSelect = onMinute, modifier = Modifier.weight(1f))
        // This spacer must keep the same 34 dp width as the label box, or the two wheels shift off
        // center when the label shows.
        if (trailingLabel != null) {
            Spacer(Modifier.width(34.dp))
        }
    }
}

@Composable
private fun WheelColumn(
    items: List<Int>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    // The computed index only seeds the list on first composition; later changes to selected do
    // not scroll it. Example: minute 7 is not in MINUTES, so nearestIndex returns index 1 (value
    // 5, distance 2, against 3 for the value 10).
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = nearestIndex(items, selected))
    val fling = rememberSnapFlingBehavior(listState)
    // Reading firstVisibleItemIndex during composition makes this column recompose as the list
    // scrolls. That keeps the emphasized text style on the row under the highlight bar.
    val firstVisible = listState.firstVisibleItemIndex
    // The effect below is launched once per listState, so it reads selected through this updated
    // state. It then compares against the latest value instead of the one captured at launch.
    val currentSelected by rememberUpdatedState(selected)

    // 松手停稳后，把第一条可见的整格（即中间高亮行）回报给上层。
    LaunchedEffect(listState) {
        // A pair is emitted whenever either value changes. Reporting only when not scrolling
        // avoids a callback for each row passed during a fling, and the inequality check skips the
        // value already held. On the first run an off-grid value is replaced at once: minute 7
        // opens on the row for 5, and 5 differs from 7, so onSelect(5) fires.
        snapshotFlow { listState.isScrollInProgress to listState.firstVisibleItemIndex }
            .collect { (scrolling, first) ->
                if (!scrolling && first in items.indices && items[first] != currentSelected) onSelect(items[first])
            }
    }

    // The box is three rows tall. The one-row content padding above and below lets the first and
    // last items reach the middle row.
    Box(
        modifier = modifier
            .height(WheelItemHeight * 3)
            .clip(RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // 中间行的高亮底条。
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(WheelItemHeight)
                .align(Alignment.Center)
                .background(colors.chipBg, RoundedCornerShape(10.dp)),
        )
        // The snap fling settles each scroll on a whole row, so firstVisibleItemIndex names the
        // row lying under the highlight bar.
        LazyColumn(
            state = listState,
            flingBehavior = fling,
            contentPadding = PaddingValues(vertical = WheelItemHeight),
            modifier = Modifier.fillMaxSize(),
        ) {
            items(items.size) { i ->
                val v = items[i]
                // 顶部留白一行，第一条可见项正好落在中间行。
                val centered = i == firstVisible
                Box(
                    modifier = Modifier.fillMaxWidth().height(WheelItemHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    // Locale.US keeps the %02d padding in ASCII digits, so 5 becomes 05.
                    Text(
                        text = String.format(Locale.US, "%02d", v),
                        color = if (centered) colors.textPrimary else colors.textSecondary.copy(alpha = 0.55f),
                        fontSize = if (centered) 26.sp else 20.sp,
                        fontWeight = if (centered) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

// ---- 星期重复选择：按 WEEKDAY_ORDER 排列的小格子，多选 ----
@Composable
private fun WeekdayPicker(selected: Set<Int>, onChange: (Set<Int>) -> Unit) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Cells follow WEEKDAY_ORDER, not the order of the selected set, and each cell takes an
        // equal share of the row width.
        ChargeSchedule.WEEKDAY_ORDER.forEach { d ->
            val on = d in selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(34.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (on) colors.accent.copy(alpha = 0.16f) else colors.chipBg, RoundedCornerShape(9.dp))
                    .clickable {
                        // A tap toggles the day's membership. If that would empty the set, the
                        // tapped day is kept: tapping 3 on {3} gives {}, which is replaced by {3},
                        // so the tap changes nothing.
                        val next = if (on) selected - d else selected + d
                        // 不允许一个日子都不选。
                        onChange(if (next.isEmpty()) setOf(d) else next)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // weekdayShort supplies the day label after a fixed prefix, and maxLines = 1 keeps
                // narrow cells from wrapping.
                Text("周" + ChargeSchedule.weekdayShort(d),
                    color = if (on) colors.accent else colors.textSecondary, fontSize = 11.sp,
                    fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
                    maxLines = 1)
            }
        }
    }
}

// ---- 复选：到停止时间未达充电上限，将继续充电 ----
@Composable
private fun ContinueChargeOption(checked: Boolean, onToggle: () -> Unit) {
    val colors = LocalAppColors.current
    // The whole row, text included, is the tap target, and the clip rounds the ripple to match.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onToggle),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .border(1.5f.dp, if (checked) colors.accent else colors.border, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The filled inner dot is drawn only when checked; unchecked shows just the border
            // ring.
            if (checked) Box(Modifier.size(10.dp).clip(CircleShape).background(colors.accent))
        }
        Spacer(Modifier.width(10.dp))
        Text("到停止时间未达充电上限，将继续充电", color = colors.textSecondary, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
}

// ---- 确定按钮：深色主题浅底深字，浅色主题深底白字 ----
@Composable
private fun ChargeConfirmButton(text: String, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // bg and fg are literal ARGB values rather than theme palette entries, so changes to the app
    // palette do not reach this button.
    val bg = Color(if (colors.isDark) 0xFFF2F2F4 else 0xFF1C1C1E)
    val fg = if (colors.isDark) Color(0xFF16181C) else Color.White
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Returns the index of value if present, otherwise the index of the item with the smallest
 * absolute difference, taking the first one on a tie. With MINUTES and 58 there is no exact match
 * and 55 is 3 away, so the result is 11. The empty check returns 0 because minBy throws on an
 * empty range.
 */
private fun nearestIndex(items: List<Int>, value: Int): Int {
    if (items.isEmpty()) return 0
    val exact = items.indexOf(value)
    if (exact >= 0) return exact
    return items.indices.minBy { abs(items[it] - value) }
}
