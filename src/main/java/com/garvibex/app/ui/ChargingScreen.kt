/*
 * Builds the full-screen charging center from a nullable CarStatus and an editable
 * ChargeCenterDraft. Labels for the readings card come from chargeState, soc and the charging
 * flag. The gun buttons appear only when a cable is reported connected and send "unlock", "start"
 * or "stop" through onGunAction. Every switch and the limit slider edits the draft only by passing
 * a copy to onDraftChange, so the caller owns the state and must pass the new draft back before
 * anything on screen moves. The slider converts between SOC and pixels with
 * ChargeSchedule.socToFraction and fractionToSoc, and the 90% marker below it repeats the slider
 * row's layout math so that it lines up with the track.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.ChargeCenterDraft
import com.garvibex.app.ChargeSchedule
import com.garvibex.app.ChargeStatus
import com.garvibex.app.ui.theme.StatusGood
import com.garvibex.app.ui.theme.StatusGoodDark

// ============================================================
// 充电中心 - 全屏页
//  ┌ 顶部栏：返回 chevron + 标题
//  ├ SOC 大数字 + 读数卡（温度 / 功率 / 剩余）+ 解锁 / 开始/结束充电
//  ├ 健康充电（开关）+ 充电上限（滑动条 + 渐变 + 最佳 90%）
//  ├ 预约充电（开关+时段说明，点时段进入「预约充电」页）
//  ├ 电池预热（开关+时段说明）
//  └ 保存并下发设置
// ============================================================
@Composable
fun ChargingScreen(
    status: CarStatus?,
    draft: ChargeCenterDraft,
    onDraftChange: (ChargeCenterDraft) -> Unit,
    loading: Boolean,
    loadFailed: Boolean,
    sending: Boolean,
    busy: Boolean,
    gunState: String?,
    onGunAction: (String) -> Unit,
    onRetryLoad: () -> Unit,
    onOpenScheduled: () -> Unit,
    onOpenPreheat: () -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
) {
    // Theme palette used for every colour on this screen; isDark picks the dark or light variant
    // of the fixed colours further down.
    val c = LocalAppColors.current
    // Remembered so the scroll position survives recompositions caused by draft edits and status
    // updates.
    val scroll = rememberScrollState()

    val chargeState = status?.chargeState
    val soc = status?.soc
    // chargeState 1 counts as charging, and the boolean charging flag is used only when
    // chargeState is null; for example chargeState 2 with charging=true gives false.
    val isCharging = chargeState == 1 ||
        (chargeState == null && status?.charging == true)
    // 已充满：不算未充电、也不算「已停止」，显示“已充满”
    val isFull = ChargeStatus.fullConfirmed(chargeState, soc)
    // Stopped needs chargeState 2 and a battery that is not full, so isStopped and isFull can
    // never both be true.
    val isStopped = chargeState == 2 && !isFull
    val cable = status?.chargeCableConnected == true
    val endedLabel = if (isFull) "已充满" else "已停止"
    // Idle text in priority order: full gives "已充满", stopped gives endedLabel (always "已停止" here
    // because isStopped implies not full), anything else gives "未充电".
    val idleLabel = if (isFull) "已充满" else if (isStopped) endedLabel else "未充电"
    // The elvis binds inside the if branch: while charging, a null chargingPower shows "充电中"; when
    // not charging the idle label replaces the power value.
    val power = if (isCharging) status?.chargingPower ?: "充电中" else idleLabel
    // Same pattern as power, but a missing time while charging shows "--" instead of a word.
    val timeLeft = if (isCharging) status?.chargeTimeLeft ?: "--" else idleLabel
    // Temperature is shown whatever the charge state, with "--" when status or the value is null.
    val batteryTemp = status?.batteryTemp ?: "--"

    // verticalScroll comes before the inset and horizontal paddings, so those paddings belong to
    // the scrolled content and move with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp),
    ) {
        // ── 顶部栏：返回 + 标题 ──
        ChargeTopBar(title = "充电中心", onBack = onBack)

        Spacer(Modifier.height(10.dp))

        // 顶部 SOC 大数字
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Bottom,
        ) {
            // A null status or soc shows "--" in place of the number; the line height is only
            // slightly larger than the font size so the big digits leave little extra space.
            Text(
                text = soc?.toString() ?: "--",
                color = c.textPrimary,
                fontSize = 62.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 66.sp,
            )
            // The Row aligns its children to the bottom, and the 12dp bottom padding lifts the
            // small "%" so it sits near the baseline of the large number.
            Text(
                text = "%",
                modifier = Modifier.padding(start = 2.dp, bottom = 12.dp),
                color = c.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(18.dp))

        // 电池温度 / 充电功率 / 剩余时间：合在一张卡里，三列平铺
        ChargeCard(padding = 16.dp) {
            // Weights 1, 1 and 1.2 split the width left after the two dividers, so the
            // remaining-time column gets 1.2/3.2 of it for its longer text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChargeReading("电池温度", batteryTemp, Modifier.weight(1f))
                ReadingDivider()
                // Power and time are green only while charging; temperature is never highlighted.
                ChargeReading("充电功率", power, Modifier.weight(1f), highlight = isCharging)
                ReadingDivider()
                ChargeReading("剩余时间", timeLeft, Modifier.weight(1.2f), highlight = isCharging)
            }
        }

        // 开始/结束充电 —— 仅已插枪时出现（未插枪不显示此行）
        if (cable) {
            // The spacer sits inside the cable check, so no gap is left when the button row is
            // hidden, including when status is null.
            Spacer(Modifier.height(12.dp))
            // Both buttons are disabled while busy. gunState names the pending action and switches
            // the matching label to its in-progress text. The solid button chooses "stop" or
            // "start" from isCharging at the moment it is clicked.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 解锁充电枪
                ChargeOutlineButton(
                    text = if (gunState == "unlock") "正在解锁…" else "解锁充电枪",
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    onClick = { onGunAction("unlock") },
                )
                // 开始/结束充电
                ChargeSolidButton(
                    text = if (gunState == "start") "正在启动…" else if (gunState == "stop") "正在停止…" else if (isCharging) "结束充电" else "开始充电",
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    onClick = { onGunAction(if (isCharging) "stop" else "start") },
                )
            }
        }

        // The banner depends only on loadFailed; tapping anywhere on it calls onRetryLoad, and
        // this screen changes no flag itself.
        if (loadFailed) {
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.panelBg)
                    .clickable(onClick = onRetryLoad)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the message wrap and pushes "重试" to the right edge.
                Text(
                    text = "未能读取车端设置，当前显示为上次保存的值",
                    modifier = Modifier.weight(1f),
                    color = c.textSecondary,
                    fontSize = 12.sp,
                )
                Text(
                    text = "重试",
                    color = c.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // ── 健康充电 + 充电上限（同卡） ──
        ChargeCard {
            // The switch is driven only by draft.healthy, so it flips only after the caller sends
            // the copied draft back.
            ChargeSwitchRow(
                title = "健康充电",
                subtitle = null,
                checked = draft.healthy,
                onCheckedChange = { onDraftChange(draft.copy(healthy = it)) },
            )
            Spacer(Modifier.height(16.dp))
            // limitSoc is concatenated directly, e.g. 90 renders as "充电上限90%".
            Text(
                text = "充电上限" + draft.limitSoc + "%",
                color = c.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
            // Each tap or drag event on the slider produces a new draft copy with only limitSoc
            // changed.
            LimitSocSlider(
                limitSoc = draft.limitSoc,
                onChange = { onDraftChange(draft.copy(limitSoc = it)) },
            )
        }

        Spacer(Modifier.height(12.dp))

        // ── 预约充电（开关 + 展开时段，点时段进「预约充电」页） ──
        ChargeCard {
            // Turning this off only copies scheduledEnabled, so the start, end and days stay in
            // the draft while the rows below are hidden.
            ChargeSwitchRow(
                title = "预约充电",
                subtitle = "插枪后会根据设定时间充电，仅支持慢充",
                checked = draft.scheduledEnabled,
                onCheckedChange = { onDraftChange(draft.copy(scheduledEnabled = it)) },
            )
            // The divider and the time-slot row exist only while scheduling is on.
            if (draft.scheduledEnabled) {
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(c.border),
                )
                Spacer(Modifier.height(14.dp))
                // The summary is built from start, end and days by ChargeSchedule.summaryText;
                // tapping the row calls onOpenScheduled and does not change the draft.
                ScheduleRow(
                    title = "时段",
                    summary = ChargeSchedule.summaryText(
                        draft.scheduledStart,
                        draft.scheduledEnd,
                        draft.scheduledDays,
                    ),
                    onClick = onOpenScheduled,
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── 电池预热（开关 + 展开时段，点时段进「电池预热」页） ──
        ChargeCard {
            ChargeSwitchRow(
                title = "电池预热",
                subtitle = null,
                checked = draft.preheatEnabled,
                onCheckedChange = { onDraftChange(draft.copy(preheatEnabled = it)) },
            )
            // The preheat details are hidden when preheating is off, the same way as the scheduled
            // block.
            if (draft.preheatEnabled) {
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(c.border),
                )
                Spacer(Modifier.height(14.dp))
                // The preheat summary is assembled here from the days label and the start time
                // followed by "开始"; no end time is shown.
                ScheduleRow(
                    title = "时段",
                    summary = "${ChargeSchedule.daysLabel(draft.preheatDays)} ${draft.preheatStart} 开始",
                    onClick = onOpenPreheat,
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Saving is reported only through onSave; this screen does not change sending or loading
        // itself.
        ChargeSaveButton(sending = sending, loading = loading, onClick = onSave)

        // Leaves 120dp of empty scroll space below the save button, so the button can be scrolled
        // up away from the bottom edge.
        Spacer(Modifier.height(120.dp))
    }
}

// ----------------------------------------------------------------
// 顶部栏：返回 chevron + 标题
// ----------------------------------------------------------------
@Composable
private fun ChargeTopBar(title: String, onBack: () -> Unit) {
    val c = LocalAppColors.current
    // Back button and title are overlaid in one Box, so the title stays centred on the full width
    // whatever the button's size.
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(56.dp)) {
        // Clipping to a circle before clickable keeps the press ripple inside the 34dp round
        // button.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(34.dp)
                .clip(CircleShape)
                .background(c.panelBg)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            AcIcon(AcGlyph.ChevronLeft, c.textPrimary, size = 17.dp, strokeWidth = 1.9.dp)
        }
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = c.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ----------------------------------------------------------------
// 通用卡片容器（圆角大 + 面板底色，无描边）
// ----------------------------------------------------------------
@Composable
private fun ChargeCard(
    padding: Dp = 18.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalAppColors.current
    // The same 18dp shape is used for clip and background, and padding comes last so the content
    // is inset inside the coloured area; the ColumnScope lambda lets callers use weight and other
    // column modifiers.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.panelBg, RoundedCornerShape(18.dp))
            .padding(padding),
        content = content,
    )
}

// 三列读数的单列：标签 + 加粗数值（充电中高亮）
@Composable
private fun ChargeReading(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
) {
    val c = LocalAppColors.current
    // The caller's modifier carries the Row weight that sets this column's share of the readings
    // card.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(text = label, color = c.textSecondary, fontSize = 12.sp)
        // The highlight colour depends on the theme: StatusGoodDark for dark mode, StatusGood
        // otherwise.
        Text(
            text = value,
            color = if (highlight) {
                if (c.isDark) StatusGoodDark else StatusGood
            } else c.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// 读数之间的细竖分隔线
@Composable
private fun ReadingDivider() {
    val c = LocalAppColors.current
    // A fixed 24dp height; the parent Row centres it vertically between the readings.
    Box(
        modifier = Modifier
            .height(24.dp)
            .width(1.dp)
            .background(c.border),
    )
}

// ----------------------------------------------------------------
// 开关行：标题 + 可选说明 + Switch
// ----------------------------------------------------------------
@Composable
private fun ChargeSwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val c = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text take all the free width, so the switch stays at the right edge
        // and a long subtitle wraps.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = c.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
            // A null subtitle adds neither the text nor its spacer.
            if (subtitle != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = subtitle,
                    color = c.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Both borders are transparent, so each state is shown only by track and thumb colours;
        // the unchecked colours depend on the theme.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = c.accent,
                checkedBorderColor = Color.Transparent,
                uncheckedThumbColor = if (c.isDark) Color(0xFF8E9099) else Color.White,
                uncheckedTrackColor = if (c.isDark) Color(0xFF3A3E46) else Color(0xFFD8DCE2),
                uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

// ----------------------------------------------------------------
// 「时段」一行：标题 + 时段摘要 + ›（开关打开时显示，点击进入对应设置页）
// ----------------------------------------------------------------
@Composable
private fun ScheduleRow(title: String, summary: String, onClick: () -> Unit) {
    val c = LocalAppColors.current
    // The whole row is the tap target, and the 10dp clip rounds its ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = c.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(5.dp))
            Text(text = summary, color = c.textSecondary, fontSize = 12.5.sp)
        }
        AcIcon(AcGlyph.ChevronRight, c.textSecondary, size = 16.dp, strokeWidth = 1.7.dp)
    }
}

// ----------------------------------------------------------------
// 充电上限滑动条：渐变已选段，可拖动；刻度点；
// 下方「最佳限值90%」小三角
// ----------------------------------------------------------------
@Composable
private fun LimitSocSlider(limitSoc: Int, onChange: (Int) -> Unit) {
    val c = LocalAppColors.current
    val density = LocalDensity.current
    // The thumb is 22dp wide, and its radius of 11dp insets the track at both ends.
    val thumbSize = 22.dp
    val thumbRadius = thumbSize / 2
    // The same fraction positions the thumb, the filled segment and the dot colours, so all three
    // always agree.
    val fraction = ChargeSchedule.socToFraction(limitSoc)
    // pointerInput(Unit) never restarts its gesture block, so the handlers read the latest
    // onChange through this state; the caller's lambda captures the current draft, and a stale one
    // would overwrite other fields edited since.
    val currentOnChange = rememberUpdatedState(onChange)

    val trackColor = c.barTrack
    // The gradient runs from fillStart at the track start to fillEnd at the thumb, with separate
    // colours for the dark and light themes.
    val fillStart = Color(if (c.isDark) 0xFF2E8B57 else 0xFF56C271)
    val fillEnd = Color(if (c.isDark) 0xFF3DD68C else 0xFF8FE0A4)

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The width of this label, plus the 10dp spacer, is remeasured below to place the 90%
            // marker.
            Text(text = "80%", color = c.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.width(10.dp))
            // Both the canvas and the thumb are laid out inside this box, so they share its width
            // for position math.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .height(34.dp)
                    .pointerInput(Unit) {
                        // A tap maps to a fraction of the usable track: with a 300px box and a
                        // 33px thumb radius, usable is 234px and a tap at x=150 gives (150−33)/234
                        // = 0.5. Taps in the end insets give values below 0 or above 1, and these
                        // are passed unchanged to fractionToSoc.
                        detectTapGestures { offset ->
                            val thumbRadiusPx = thumbRadius.toPx()
                            // The floor of 1px stops a division by zero when the box is no wider
                            // than the thumb.
                            val usable = (size.width - 2 * thumbRadiusPx).coerceAtLeast(1f)
                            currentOnChange.value(ChargeSchedule.fractionToSoc((offset.x - thumbRadiusPx) / usable))
                        }
                    }
                    .pointerInput(Unit) {
                        // 触点换算回 SOC：轨道留出滑块半径起算
                        detectHorizontalDragGestures { change, _ ->
                            val thumbRadiusPx = thumbRadius.toPx()
                            // Uses the same inset formula as tap, so tapping and dragging map a
                            // given x to the same value.
                            val usable = (size.width - 2 * thumbRadiusPx).coerceAtLeast(1f)
                            // The absolute pointer x is used, not the drag delta, so the value
                            // follows the finger directly; onChange is called on every move event.
                            currentOnChange.value(ChargeSchedule.fractionToSoc((change.position.x - thumbRadiusPx) / usable))
                        }
                    },
            ) {
                val totalWidth = this.maxWidth
                // The thumb's left edge moves across maxWidth − thumbSize, which puts its centre
                // at radius + fraction × usable, the same point where the canvas ends the fill.
                // For a 300dp box at fraction 0.5, thumbX is 139dp and the centre is at 150dp.
                val thumbX = (totalWidth - thumbSize).coerceAtLeast(0.dp) * fraction

                // 轨道 + 已选渐变段（Canvas 自绘）
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val thumbRadiusPx = thumbRadius.toPx()
                    val trackHPx = 6.dp.toPx()
                    // The 6dp track is centred vertically in the 34dp box.
                    val trackTop = (size.height - trackHPx) / 2f
                    // The track runs from one thumb radius in to one radius before the end, so at
                    // fractions 0 and 1 the thumb centre sits on the track ends.
                    val usable = (size.width - 2 * thumbRadiusPx).coerceAtLeast(1f)
                    val corner = CornerRadius(trackHPx / 2f)
                    // 轨道全长
                    drawRoundRect(
                        color = trackColor,
                        topLeft = Offset(thumbRadiusPx, trackTop),
                        size = Size(usable, trackHPx),
                        cornerRadius = corner,
                    )
                    // 已选渐变段
                    val filledW = usable * fraction
                    // Nothing is drawn at zero width. endX is held to at least 1px past startX so
                    // the gradient never has equal start and end points.
                    if (filledW > 0f) {
                        drawRoundRect(
                            brush = Brush.horizontalGradient(
                                colors = listOf(fillStart, fillEnd),
                                startX = thumbRadiusPx,
                                endX = thumbRadiusPx + filledW.coerceAtLeast(1f),
                            ),
                            topLeft = Offset(thumbRadiusPx, trackTop),
                            size = Size(filledW, trackHPx),
                            cornerRadius = corner,
                        )
                    }
                    // 中间刻度点（去掉首尾两档）
                    val dotR = 1.6.dp.toPx()
                    // Dots mark every LIMIT_STEPS value except the first and last, placed with the
                    // same mapping as the thumb; a dot at or before the fill end is drawn more
                    // opaque (0.75 vs 0.35).
                    for (s in ChargeSchedule.LIMIT_STEPS.drop(1).dropLast(1)) {
                        val f = ChargeSchedule.socToFraction(s)
                        val cx = thumbRadiusPx + f * usable
                        val onFill = cx <= thumbRadiusPx + filledW
                        drawCircle(
                            color = if (onFill) Color.White.copy(alpha = 0.75f)
                            else Color.White.copy(alpha = 0.35f),
                            radius = dotR,
                            center = Offset(cx, size.height / 2f),
                        )
                    }
                }

                // 可拖动滑块（白圆 + 细阴影）
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = thumbX, y = 0.dp)
                        .size(thumbSize)
                        .shadow(elevation = 3.dp, shape = CircleShape, clip = false)
                        .background(Color.White, CircleShape)
                        .border(1.dp, Color(0x14000000), CircleShape),
                )
            }
            Spacer(Modifier.width(10.dp))
            // Like "80%", this label's width is measured again below, because it narrows the
            // track.
            Text(text = "100%", color = c.textSecondary, fontSize = 12.sp)
        }

        Spacer(Modifier.height(2.dp))

        // 90% 标记：文字标签 + 小三角指向轨道，居中于 90% 刻度
        // 换算需要 maxWidth，放在 BoxWithConstraints 内
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val label90 = "最佳限值90%"
            // Measurement results are remembered, so text is not remeasured on every recomposition
            // unless the measurer, text or style changes.
            val measurer = rememberTextMeasurer()
            val labelStyle = TextStyle(fontSize = 11.sp)
            val labelWidthPx = remember(measurer, label90) {
                measurer.measure(label90, labelStyle).size.width
            }
            val labelWidth = with(density) { labelWidthPx.toDp() }
            // The side labels are measured with LocalTextStyle merged with 12sp, matching the
            // style the Text calls above use, so the widths agree with the real layout.
            val sideStyle = LocalTextStyle.current.merge(TextStyle(fontSize = 12.sp))
            val sideWidthsPx = remember(measurer, sideStyle) {
                measurer.measure("80%", sideStyle).size.width to measurer.measure("100%", sideStyle).size.width
            }
            // Repeats the slider row: the track box starts after the "80%" label and its 10dp
            // spacer.
            val trackStart = with(density) { sideWidthsPx.first.toDp() } + 10.dp
            // The track box width is maxWidth minus both labels and both spacers, clamped at 0 for
            // very narrow layouts.
            val totalWidth = (this.maxWidth - trackStart - with(density) { sideWidthsPx.second.toDp() } - 10.dp)
                .coerceAtLeast(0.dp)
            // Example: with maxWidth 320dp and side labels 24dp and 32dp, trackStart is 34dp,
            // totalWidth is 244dp, and centerX is 34 + 11 + 222 × this fraction.
            val fraction = ChargeSchedule.socToFraction(90)
            // 滑块中心 x = 轨道起点 + thumbRadius + fraction*(轨道宽 - 2*thumbRadius)
            val centerX = trackStart + thumbRadius + (totalWidth - thumbSize).coerceAtLeast(0.dp) * fraction
            // 标签居中于刻度，并限制在容器宽度内
            val labelX = (centerX - labelWidth / 2)
                .coerceIn(0.dp, (this.maxWidth - labelWidth).coerceAtLeast(0.dp))
            // The 10×5dp triangle is shifted left by half its width so its apex lies on centerX;
            // it spans y 3dp to 8dp.
            Canvas(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = centerX - 5.dp, y = 3.dp)
                    .size(width = 10.dp, height = 5.dp),
            ) {
                // The apex is at the top middle and the base along the bottom, so the triangle
                // points up toward the track.
                val path = Path().apply {
                    moveTo(size.width / 2f, 0f)
                    lineTo(size.width, size.height)
                    lineTo(0f, size.height)
                    close()
                }
                drawPath(path, c.textSecondary.copy(alpha = 0.55f))
            }
            // Drawn at y 11dp, below the triangle's 8dp bottom, using the clamped labelX rather
            // than centerX.
            Text(
                text = label90,
                modifier = Modifier.offset(x = labelX, y = 11.dp),
                color = c.textSecondary,
                fontSize = 11.sp,
            )
        }
    }
}

// ----------------------------------------------------------------
// 操作按钮：解锁充电枪（描边按钮）/ 开始、结束充电（实心按钮）
// ----------------------------------------------------------------
@Composable
private fun ChargeOutlineButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    // When disabled, the click is turned off and the text goes to the secondary colour; the panel
    // background and border stay the same.
    Box(
        modifier = modifier
            .height(46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(c.panelBg)
            .border(1.dp, c.border, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) c.textPrimary else c.textSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Filled counterpart of the outline button: the background colour is the inverse of the theme and
 * dims when disabled, while the text colour stays the same.
 */
@Composable
private fun ChargeSolidButton(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    // Near-white fill on dark themes and near-black on light ones, with contrasting text set
    // below.
    val solid = Color(if (c.isDark) 0xFFF2F2F4 else 0xFF1C1C1E)
    Box(
        modifier = modifier
            .height(46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) solid else solid.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (c.isDark) Color(0xFF16181C) else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// ----------------------------------------------------------------
// 底部「保存并下发设置」主按钮（实心主按钮，底部全宽）
// ----------------------------------------------------------------
@Composable
private fun ChargeSaveButton(
    sending: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    val solid = Color(if (c.isDark) 0xFFF2F2F4 else 0xFF1C1C1E)
    val fg = if (c.isDark) Color(0xFF16181C) else Color.White
    // Disabled while either a send or a settings read is in progress.
    val enabled = !sending && !loading
    // sending is checked first, so when both flags are true the label shows the sending text.
    val text = when {
        sending -> "正在下发…"
        loading -> "正在读取车端设置…"
        else -> "保存并下发设置"
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) solid else solid.copy(alpha = 0.55f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = fg,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
