/*
 * Draws a tab bar as three stacked layers in one box: a full-width glass pill, a glass capsule one
 * slot wide, and a row of tab cells on top. The capsule's x is an animated slot offset plus the
 * live horizontal drag. The row, drawn last, takes both the taps from each cell and the drag
 * gesture. When the drag ends, the capsule's position is rounded to the nearest slot and passed to
 * onSelect, and the caller's new selection then moves the spring target.
 */
package com.garvibex.app.ui.liquid

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import kotlin.math.roundToInt

/**
 * 液态玻璃底栏：整条胶囊和选中指示都透过 [backdrop] 取景（透镜 + 模糊），指示胶囊随
 * [selected] 弹簧移动。在栏上横向拖动可把指示拖到别的标签，松手时 [onSelect] 选中最近的一格。
 * 每个标签用 [LiquidBottomTab] 放进 [content]，共 [tabsCount] 格等分栏宽。
 */
@Composable
fun LiquidBottomTabs(
    selected: () -> Int,
    onSelect: (Int) -> Unit,
    backdrop: LayerBackdrop,
    tabsCount: Int,
    modifier: Modifier = Modifier,
    isDark: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Translucent tints drawn over the glass, as on the dock bar.
    val barTint = if (isDark) Color(0xFF14161A).copy(alpha = 0.22f) else Color.White.copy(alpha = 0.20f)
    val capsuleTint = if (isDark) Color(0xFF2A2D33).copy(alpha = 0.38f) else Color.White.copy(alpha = 0.34f)
    // RoundedCornerShape(50) is fifty percent corners, so both ends are fully round. Both glass
    // layers share this shape.
    val pillShape = remember { { RoundedCornerShape(50) } }
    // The drag handler is keyed only on count and slotPx. These wrappers let it read the newest
    // selected and onSelect lambdas without restarting the gesture.
    val currentSelected by rememberUpdatedState(selected)
    val currentOnSelect by rememberUpdatedState(onSelect)
    // Horizontal drag of the capsule in px, 0 when no drag is in progress.
    var drag by remember { mutableFloatStateOf(0f) }

    BoxWithConstraints(modifier.fillMaxWidth().height(64.dp)) {
        // Clamping to at least 1 keeps the slot divisions below from dividing by zero when
        // tabsCount is 0.
        val count = tabsCount.coerceAtLeast(1)
        // The slot width is kept in dp for layout and animation and in px for the drag arithmetic,
        // both taken from the same max width.
        val slot = maxWidth / count
        val slotPx = constraints.maxWidth.toFloat() / count
        // For example, 4 tabs on a 360dp bar give 90dp slots, so index 2 targets 180dp. An index
        // out of range is clamped to the nearest end. The spring uses damping 0.72 and stiffness
        // 420.
        val indicator by animateDpAsState(
            targetValue = slot * currentSelected().coerceIn(0, count - 1),
            animationSpec = spring(0.72f, 420f),
            label = "liquid-indicator",
        )

        // The bar layer blurs and lenses the backdrop and tints it by theme. It has no input
        // handling.
        Box(
            Modifier.fillMaxSize().drawBackdrop(
                backdrop = backdrop,
                shape = pillShape,
                effects = {
                    vibrancy()
                    blur(2f.dp.toPx())
                    lens(24f.dp.toPx(), 20f.dp.toPx())
                },
                highlight = { Highlight.Default.copy(width = 1.5.dp, alpha = 0.9f) },
                onDrawSurface = { drawRect(barTint) },
            )
        )
        // The capsule follows the spring and, during a drag, the finger.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .offset { IntOffset((indicator.toPx() + drag).roundToInt(), 0) }
                .width(slot)
                .fillMaxHeight()
                .padding(4.dp)
                .drawBackdrop(
                    backdrop = backdrop,
                    shape = pillShape,
                    effects = {
                        vibrancy()
                        lens(14f.dp.toPx(), 12f.dp.toPx(), depthEffect = true)
                    },
                    highlight = { Highlight.Default.copy(width = 1.dp, alpha = 0.8f) },
                    onDrawSurface = { drawRect(capsuleTint) },
                )
        )
        // The row is composed last, so it lies above both glass layers and receives the pointer
        // events. Its pointerInput restarts when the slot count or slot width changes.
        Row(
            Modifier.fillMaxSize().pointerInput(count, slotPx) {
                detectHorizontalDragGestures(
                    onDragEnd = {
                        // Example: 3 slots of 100px, capsule on 0 dragged 160px lands on slot 2.
                        val from = currentSelected().coerceIn(0, count - 1)
                        val to = ((from * slotPx + drag) / slotPx).roundToInt().coerceIn(0, count - 1)
                        drag = 0f
                        currentOnSelect(to)
                    },
                    onDragCancel = { drag = 0f },
                ) { change, amount ->
                    change.consume()
                    // The offset is not clamped while dragging, so the capsule can follow the
                    // finger past either end. Only the slot chosen on release is clamped.
                    drag += amount
                }
            },
            content = content,
        )
    }
}

/** 底栏里的一格：等分宽度，内容（图标 + 文字）竖排居中，点一下回调 [onClick]。 */
@Composable
fun RowScope.LiquidBottomTab(onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // weight(1f) gives each cell an equal share of the row, which matches the capsule's slot width
    // when the number of cells equals tabsCount. indication = null removes the press ripple, so
    // only the capsule marks the selection.
    Column(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}
