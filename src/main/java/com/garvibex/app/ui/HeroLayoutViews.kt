/*
 * Renders the home-screen hero pieces in Compose: a right-aligned column of vehicle status rows, a
 * driving-status badge, and a picker of hero layouts with schematic thumbnails. Status data flows
 * from CarStatus through vehicleStatusRows into a priority-ordered list. withControlFlash then
 * overlays any in-flight control command onto the row that shares its topic, and
 * VehicleStatusColumn caps how many rows are drawn. vehicleStatusRows and withControlFlash are
 * plain functions with no Compose state, and the composables memoize their results with remember
 * keyed on the inputs. Each composable reads its palette from LocalAppColors.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.R

/** Maximum rows the status column shows before collapsing the rest into "+N". */
private const val STATUS_MAX_ROWS = 4

/** Max width of the status column; a status row may ellipsize inside it. */
private val STATUS_COLUMN_MAX = 168.dp

/**
 * 车辆状态栏: a column of status rows (locked / AC / open) with a small
 * icon + text each. Capped at [STATUS_MAX_ROWS] rows with a grey "+N"
 * overflow line, and only renders when there is something to show.
 */
@Composable
fun VehicleStatusColumn(
    status: CarStatus?,
    modifier: Modifier = Modifier,
    flash: ControlFeedback.Flash? = null,
) {
    // Rows are rebuilt only when status changes by equality, because the helper remembers on that
    // key.
    val baseRows = rememberVehicleStatusRows(status)
    // Overlay the control command's progress onto the matching status row.
    val rows = remember(baseRows, flash) { withControlFlash(baseRows, flash) }
    // A null status, or one whose facts are all false or null, gives an empty list when there is
    // no flash. Nothing is emitted then, not even an empty Column.
    if (rows.isEmpty()) return

    // The shown rows are the first ones; the rest collapse to one grey
    // "+N" line (VehicleStatusRow order is the priority order).
    val shown = if (rows.size > STATUS_MAX_ROWS) {
        // Only three rows are taken, so the "+N" line fills the fourth slot. For example, 6 rows
        // shows 3 and then "+3". Exactly 4 rows are all shown with no overflow line.
        rows.take(STATUS_MAX_ROWS - 1)
    } else {
        rows
    }
    // This is zero whenever the list was not capped, which skips the overflow text below.
    val overflow = rows.size - shown.size
    Column(
        // Rows right-align within the capped width.
        modifier = modifier.widthIn(max = STATUS_COLUMN_MAX),
        horizontalAlignment = Alignment.End,
    ) {
        for ((i, row) in shown.withIndex()) {
            // The gap goes only between rows, never above the first one.
            if (i > 0) Spacer(Modifier.height(6.dp))
            VehicleStatusRowView(row)
        }
        if (overflow > 0) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "+$overflow",
                color = LocalAppColors.current.textSecondary.copy(alpha = 0.7f),
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Draws one status row as a 16dp icon next to a single-line label. The label ellipsizes instead of
 * wrapping when the 168dp column cap is reached.
 */
@Composable
private fun VehicleStatusRowView(row: VehicleStatusRow) {
    val colors = LocalAppColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(row.iconRes),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = when {
                // Alert takes precedence over accent for the icon. The label color below checks
                // only accent, so an alert row has a red icon with primary-colored text.
                row.alert -> AlertRed
                row.accent -> colors.accent
                else -> colors.textPrimary
            },
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = row.label,
            color = if (row.accent) colors.accent else colors.textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * Overlay a control command's flash onto the status row of the same topic
 * ([ControlFeedback.topicOf]) — an existing row with that topic is replaced
 * in place; otherwise a feedback-only row is appended. Failed flashes are
 * shown with [AlertRed].
 */
fun withControlFlash(
    rows: List<VehicleStatusRow>,
    flash: ControlFeedback.Flash?,
): List<VehicleStatusRow> {
    // Returns the same list instance, so the remember in VehicleStatusColumn sees no change.
    if (flash == null) return rows
    val topic = ControlFeedback.topicOf(flash.command)
    // Non-failed flashes use the accent label instead of the alert color.
    val overlay = VehicleStatusRow(
        iconRes = ControlFeedback.iconOf(flash.command),
        label = flash.text,
        alert = flash.phase == ControlFeedback.Phase.FAILED,
        topic = topic,
        accent = flash.phase != ControlFeedback.Phase.FAILED,
    )
    // When the command maps to no topic, the overlay built above is dropped and the rows come back
    // unchanged.
    if (topic == null) return rows
    val index = rows.indexOfFirst { it.topic == topic }
    // Replacement keeps the row at its priority position and works on a copy, so the caller's list
    // is not mutated. An appended overlay goes last, so if there were already 4 rows it lands in
    // the "+N" count. For example, 4 rows plus the overlay makes 5, so 3 are shown and then "+2".
    return if (index >= 0) rows.toMutableList().apply { this[index] = overlay } else rows + overlay
}

/**
 * Build the priority-ordered status rows from the readable facts as a
 * pure function.
 */
fun vehicleStatusRows(
    locked: Boolean?,
    acOn: Boolean?,
    windowOpen: Boolean?,
    trunkOpen: Boolean?,
    sunshadeOpen: Boolean?,
): List<VehicleStatusRow> = buildList {
        // The lock row always comes first when known. Unlocked is flagged as an alert, and an
        // unknown lock state adds no row.
        when (locked) {
            true -> add(VehicleStatusRow(R.drawable.ic_qc_lock, "车辆已上锁", topic = "lock"))
            false -> add(VehicleStatusRow(R.drawable.ic_qc_unlock, "车辆已解锁", alert = true, topic = "lock"))
            null -> Unit
        }
        // These checks run in priority order: window, trunk, sunshade, then AC. Only true adds a
        // row, while false and null are both skipped. Each topic appears at most once, so
        // indexOfFirst in withControlFlash has at most one match.
        if (windowOpen == true) add(VehicleStatusRow(R.drawable.ic_qc_window, "车窗已开启", alert = true, topic = "window"))
        if (trunkOpen == true) add(VehicleStatusRow(R.drawable.ic_qc_trunk, "后备箱已开启", alert = true, topic = "trunk"))
        if (sunshadeOpen == true) add(VehicleStatusRow(R.drawable.ic_qc_sunshade, "遮阳帘已开启", topic = "sunshade"))
        if (acOn == true) add(VehicleStatusRow(R.drawable.ic_qc_ac, "空调已开启", topic = "ac"))
    }

@Composable
private fun rememberVehicleStatusRows(status: CarStatus?): List<VehicleStatusRow> =
    remember(status) {
        // A null status yields an empty list rather than a list of unknown rows.
        if (status == null) emptyList() else vehicleStatusRows(
            locked = status.locked,
            acOn = status.acOn,
            windowOpen = status.windowOpen,
            trunkOpen = status.trunkOpen,
            sunshadeOpen = status.sunshadeOpen,
        )
    }

/**
 * The driving-status badge: a tone-colored leading dot, the primary status
 * text and an optional detail. Renders nothing when the status has no tone.
 */
@Composable
fun DrivingStatusBadge(status: CarStatus?, modifier: Modifier = Modifier) {
    val v = rememberHomeStatusView(status = status)
    // When the derived view has no tone, the function returns before any layout is emitted, so no
    // empty chip appears.
    val tone = v.tone ?: return
    val colors = LocalAppColors.current

    // RoundedCornerShape(50) is a percentage, which gives pill ends at any height. The clip comes
    // before the background so the fill follows that shape.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(colors.chipBg)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(5.dp).clip(CircleShape).background(toneColor(tone, colors)))
        Spacer(Modifier.width(6.dp))
        Text(
            text = v.primary,
            color = colors.textPrimary,
            fontSize = 13.sp,
            maxLines = 1,
            softWrap = false,
        )
        // The spacer and secondary text are added only when a detail exists, so the chip shrinks
        // to the dot and primary text otherwise.
        v.detail?.let {
            Spacer(Modifier.width(5.dp))
            Text(it, color = colors.textSecondary, fontSize = 11.sp, maxLines = 1, softWrap = false)
        }
    }
}

/**
 * The Hero-layout picker: side-by-side cards, one per layout, each a tiny
 * schematic of the layout drawn in gray blocks. The selected card gets an
 * accent border, a filled check badge on its thumbnail, and a medium-weight
 * accent label.
 */
@Composable
fun HeroLayoutCards(selected: HeroLayout, onSelect: (HeroLayout) -> Unit) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One card is drawn per enum entry in declaration order. weight(1f) gives each card an
        // equal share of the row width.
        HeroLayout.entries.forEach { layout ->
            val isSelected = layout == selected
            val shape = RoundedCornerShape(12.dp)
            // clip, background and border share one shape so fill and outline match. clickable is
            // placed before padding, so the whole card, padding included, responds to taps.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(if (isSelected) colors.chipBgActive else colors.chipBg)
                    .border(
                        width = if (isSelected) 1.5.dp else 1.dp,
                        color = if (isSelected) colors.accent else colors.border,
                        shape = shape,
                    )
                    .clickable { onSelect(layout) }
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(78.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    HeroLayoutThumb(layout)
                    // The badge is declared after the thumbnail, so it draws on top, pinned to the
                    // top-end corner of the 78dp area.
                    if (isSelected) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(15.dp)
                                .clip(CircleShape)
                                .background(colors.accent),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(9.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = layout.label,
                    color = if (isSelected) colors.accent else colors.textPrimary,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                )
            }
        }
    }
}

/** Schematic thumbnail of one layout, all drawn as gray rounded blocks. */
@Composable
private fun HeroLayoutThumb(layout: HeroLayout) {
    val colors = LocalAppColors.current
    // The three tones come from translucent copies of the theme text colors, so the thumbnails
    // follow the active palette.
    val textBlock = colors.textPrimary.copy(alpha = 0.55f)
    val chromeBlock = colors.textSecondary.copy(alpha = 0.35f)
    val dim = colors.textPrimary.copy(alpha = 0.26f)

    when (layout) {
        HeroLayout.CLASSIC -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.align(Alignment.TopStart)
                    .padding(start = 4.dp, top = 6.dp).width(30.dp).height(9.dp)
                    .clip(RoundedCornerShape(2.dp)).background(textBlock),
            )
            Column(
                Modifier.align(Alignment.TopEnd).padding(top = 6.dp, end = 4.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.End,
            ) {
                repeat(3) {
                    Box(Modifier.width(18.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(chromeBlock))
                }
            }
            // The 4dp top padding makes the centered box 19dp tall. In the 78dp area it starts at
            // 29.5dp, so the visible block spans 33.5 to 48.5dp.
            Box(
                Modifier.align(Alignment.Center).padding(top = 4.dp)
                    .width(46.dp).height(15.dp).clip(RoundedCornerShape(4.dp)).background(dim),
            )
            Row(
                Modifier.align(Alignment.BottomStart).padding(start = 4.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                repeat(4) {
                    Box(Modifier.size(9.dp).clip(RoundedCornerShape(2.dp)).background(chromeBlock))
                }
            }
        }
        // This shares the title block, chrome lines and bottom squares with CLASSIC. It differs
        // only in a higher center block and an extra pill below it.
        HeroLayout.SEPARATE -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.align(Alignment.TopStart)
                    .padding(start = 4.dp, top = 6.dp).width(30.dp).height(9.dp)
                    .clip(RoundedCornerShape(2.dp)).background(textBlock),
            )
            Column(
                Modifier.align(Alignment.TopEnd).padding(top = 6.dp, end = 4.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.End,
            ) {
                repeat(3) {
                    Box(Modifier.width(18.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(chromeBlock))
                }
            }
            // With 2dp padding the box is 17dp tall, so the block sits at 32.5 to 47.5dp, slightly
            // higher than in CLASSIC.
            Box(
                Modifier.align(Alignment.Center).padding(top = 2.dp)
                    .width(46.dp).height(15.dp).clip(RoundedCornerShape(4.dp)).background(dim),
            )
            // The 34dp padding makes a 42dp box centered at 18dp, which puts the pill at 52 to
            // 60dp. That sits between the center block and the bottom squares at 63 to 72dp.
            Box(
                Modifier.align(Alignment.Center).padding(top = 34.dp)
                    .width(30.dp).height(8.dp).clip(RoundedCornerShape(50))
                    .background(dim.copy(alpha = 0.5f)),
            )
            Row(
                Modifier.align(Alignment.BottomStart).padding(start = 4.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                repeat(4) {
                    Box(Modifier.size(9.dp).clip(RoundedCornerShape(2.dp)).background(chromeBlock))
                }
            }
        }
    }
}
