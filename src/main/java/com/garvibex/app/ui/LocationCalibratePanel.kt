/*
 * Builds a Compose panel for correcting where the car marker sits, by adding an east/north offset
 * and an optional WGS-84 → GCJ-02 conversion. The panel never stores the calibration: it draws
 * whatever LocationCalibration it is given and reports every edit as a whole new value through
 * onChange, so the caller must keep that value and pass it back in before the readout changes. Its
 * only local state is the chosen step index, which sets how far each DirKey press moves. StepChip,
 * DirKey and ConvertRow only draw their part and forward clicks upward.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.LocationCalibration
import com.garvibex.app.LocationCalibrator

/**
 * 位置校准面板：显示当前偏移，可按选定步长用方向键微调、归零、重置，
 * 以及切换 WGS-84 → GCJ-02 换算。
 */
@Composable
fun LocationCalibratePanel(
    calibration: LocationCalibration,
    onChange: (LocationCalibration) -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalAppColors.current
    // 选中步长在 STEPS 中的下标
    var step by remember { mutableStateOf(1) }
    // Read again on every recomposition, so changing the chip changes the labels and the amount
    // the arrow keys add at once. The start index 1 selects the second entry of STEPS, not the
    // first.
    val stepValue = LocationCalibrator.STEPS[step]

    // The content is wrapped in a vertical scroll so the buttons stay reachable when the panel is
    // given less height than it needs.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 12.dp, bottom = 16.dp)
    ) {
        // 标题 + 重置 + 完成
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "位置校准",
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Reset is hidden once the calibration is already the identity. When shown, it
            // replaces everything with LocationCalibration.NONE, including the conversion flag,
            // which is what sets it apart from the zero button below.
            if (!calibration.isIdentity) {
                Text(
                    text = "重置",
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .clickable { onChange(LocationCalibration.NONE) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = colors.textSecondary,
                    fontSize = 13.sp
                )
                Spacer(Modifier.size(4.dp))
            }
            // Done only calls onDone; it sends no value, because every change has already gone out
            // through onChange when it was made.
            Text(
                text = "完成",
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(colors.accent.copy(alpha = 0.14f))
                    .clickable(onClick = onDone)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = colors.accent,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(Modifier.height(6.dp))
        Text(
            text = "把地图上的车标拖到车真正停的地方；差得不多就点下面的方向键微调。调完地图、地址和导航都会按新位置走。",
            color = colors.textSecondary,
            fontSize = 11.5.sp,
            lineHeight = 16.sp
        )

        Spacer(Modifier.height(12.dp))

        // 当前偏移读数
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.chipBg)
                .padding(horizontal = 13.dp, vertical = 11.dp)
        ) {
            // The headline turns the accent colour only when hasOffset is true, so the colour
            // alone shows whether any offset is in effect.
            Text(
                text = LocationCalibrator.describe(calibration.east, calibration.north),
                color = if (calibration.hasOffset) colors.accent else colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(3.dp))
            // The detail line is assembled from two independent parts. For example, with no offset
            // and conversion on, it reads the "not moved yet" sentence followed by " · 已按 WGS-84 →
            // GCJ-02 换算".
            val detail = buildString {
                if (calibration.hasOffset) {
                    append("合位移 ${calibration.distanceMeters} 米")
                } else {
                    append("还没挪过，车标就是车机上报的位置")
                }
                if (calibration.convert) append(" · 已按 WGS-84 → GCJ-02 换算")
            }
            Text(text = detail, color = colors.textSecondary, fontSize = 11.sp, lineHeight = 15.sp)
        }

        Spacer(Modifier.height(12.dp))

        // 单步步长
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip stands for one entry of STEPS, and its index is compared with step to mark
            // it selected. Clicking a chip only updates the local index and calls nothing upward,
            // so the calibration itself does not change until an arrow is pressed.
            LocationCalibrator.STEPS.forEachIndexed { i, meters ->
                StepChip(
                    label = "$meters 米",
                    selected = step == i,
                    modifier = Modifier.weight(1f)
                ) { step = i }
            }
        }

        Spacer(Modifier.height(10.dp))

        // 方向键：按选定步长向东西南北挪
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // North and east are positive and south and west are negative. If stepValue is 5 and
            // north is 2, pressing up sends a copy with north 7, and pressing down from there
            // sends north 2 again. East and convert are copied through unchanged.
            DirKey(
                icon = Icons.Filled.KeyboardArrowUp,
                label = "向北 $stepValue 米",
                onClick = { onChange(calibration.copy(north = calibration.north + stepValue)) }
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                DirKey(
                    icon = Icons.Filled.KeyboardArrowLeft,
                    label = "向西 $stepValue 米",
                    onClick = { onChange(calibration.copy(east = calibration.east - stepValue)) }
                )
                // 归零：清掉偏移，保留换算开关
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(colors.panelBg.copy(alpha = 0.9f))
                        .clickable { onChange(LocationCalibration(calibration.convert)) },
                    contentAlignment = Alignment.Center
                ) {
                    // The zero button passes only the current convert flag to the
                    // LocationCalibration constructor, so the conversion setting survives. Its
                    // label is dimmed when there is no offset, but it stays clickable.
                    Text(
                        text = "归零",
                        color = if (calibration.hasOffset) colors.accent
                        else colors.textSecondary.copy(alpha = 0.6f),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                DirKey(
                    icon = Icons.Filled.KeyboardArrowRight,
                    label = "向东 $stepValue 米",
                    onClick = { onChange(calibration.copy(east = calibration.east + stepValue)) }
                )
            }
            DirKey(
                icon = Icons.Filled.KeyboardArrowDown,
                label = "向南 $stepValue 米",
                onClick = { onChange(calibration.copy(north = calibration.north - stepValue)) }
            )
        }

        // Toggling conversion copies the calibration with convert flipped, so the east and north
        // offsets stay as they were.
        Spacer(Modifier.height(12.dp))

        // 换算开关
        ConvertRow(
            convert = calibration.convert,
            onClick = { onChange(calibration.copy(convert = !calibration.convert)) }
        )
    }
}

/** 步长选择块：选中时用强调色底和强调色字。 */
@Composable
private fun StepChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current
    // Both the background and the text colour depend on selected, so only the chip whose index
    // equals step is highlighted.
    Box(
        modifier = modifier
            .height(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) colors.accent.copy(alpha = 0.16f) else colors.chipBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) colors.accent else colors.textSecondary,
            fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
        )
    }
}

/**
 * A round 44 dp arrow button that shows no visible text. Its label, which includes the direction
 * and the current step in metres, is used only as the icon's contentDescription, so accessibility
 * services announce how far one press will move.
 */
@Composable
private fun DirKey(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(colors.chipBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = colors.textPrimary
        )
    }
}

/** 换算开关行：说明文字 + 勾选框。 */
@Composable
private fun ConvertRow(convert: Boolean, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // The clickable modifier covers the whole row, so tapping the text toggles the setting just as
    // tapping the box does. The box on the right only shows the state and has no click handler of
    // its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.chipBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "按 WGS-84 → GCJ-02 换算",
                color = colors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = "整张图整体偏几百米、而且每次都偏同一个方向时，打开它试试",
                color = colors.textSecondary,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        }
        Spacer(Modifier.size(10.dp))
        // The 22 dp box stands in for a checkbox. It is tinted with the accent colour when convert
        // is true and with a faint panel colour when it is false.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(
                    if (convert) colors.accent.copy(alpha = 0.2f) else colors.panelBg.copy(alpha = 0.7f)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The check mark is drawn only when convert is true and has no contentDescription, so
            // nothing is announced for the box itself; the title text beside it describes the
            // setting.
            if (convert) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.accent
                )
            }
        }
    }
}
