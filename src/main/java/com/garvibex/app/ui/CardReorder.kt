/*
 * Provides a generic editable card list: in edit mode each card gets a transparent long-press drag
 * layer, an optional delete badge and an optional caller overlay, and a footer offers hidden cards
 * to add back. Drag state is the dragged item, its accumulated offset and a target index; measured
 * card heights are kept separately. Card positions are recomputed from those heights and the gap,
 * not read from layout. While dragging, neighbours animate aside to open the slot and an effect
 * auto-scrolls near the screen edges. On release, commitDrag reorders through movedItem and
 * onCardsChange, so the caller owns the list and must feed the new one back.
 */
package com.garvibex.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * 「分区卡片编辑」共用组件：把「带长按拖动 + 删除 + 底部添加面板」的整套编辑交互抽成一个泛型卡片区
 * （[ReorderableCardArea]），以及它底部那两块与拖动无关的小 UI（[EditCardsButton] / [CardEditFooter]）。
 */

/** 把列表里 [from] 位置的元素移到 [to] 位置（返回新列表；越界不动）。 */
fun <T> movedItem(list: List<T>, from: Int, to: Int): List<T> {
    // An out-of-range from, including any index on an empty list, returns the same list instance;
    // to is clamped, not rejected. For example, movedItem(listOf(A,B,C), 0, 9) clamps the target
    // to 2 and yields [B,C,A].
    if (from !in list.indices) return list
    val target = to.coerceIn(0, list.lastIndex)
    if (from == target) return list
    // Removal happens before insertion, so target indexes the shortened list: [A,B,C,D] with from
    // 1 and to 3 removes B to get [A,C,D], then inserts at 3 to get [A,C,D,B].
    val result = list.toMutableList()
    val item = result.removeAt(from)
    result.add(target, item)
    return result
}

/**
 * 通用编辑模式的可拖动卡片区：点「编辑」后卡片变可拖动（长按拖动排序、右上角有删除角标）、
 * 底部出现「添加卡片」面板（[hidden] 里的卡片点一下就加回），点「完成」收起。
 *
 * [cards] 当前显示的卡片列表（顺序即显示顺序；拖动会重排它），[hidden] 可被「添加卡片」拉回的那些。
 * [onEditingChange] 编辑模式开关，[onCardsChange] 拖动/删除/添加后回写当前卡片列表。[onAdd] 添加卡片（默认追加到 [cards]
 * 末尾）。[showDelete] = false 时删除角标不露出来。
 * [footerAdd] 若给出，编辑态时叠在每张卡片上的额外 UI；给 null 就不加。
 * [cardContent] 渲染单张卡片本体（每张卡片已用 key(id) 包住）。
 */
@Composable
fun <T> ReorderableCardArea(
    cards: List<T>,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    onCardsChange: (List<T>) -> Unit,
    scrollState: ScrollState,
    hidden: List<T>,
    titleOf: (T) -> String,
    modifier: Modifier = Modifier,
    gap: Dp = 12.dp,
    showDelete: Boolean = true,
    /** 编辑态时叠在每张卡片上的追加区。null = 不加。 */
    footerAdd: (@Composable BoxScope.(T) -> Unit)? = null,
    /** 添加卡片。null = 默认追加到 [cards] 末尾。 */
    onAdd: ((T) -> Unit)? = null,
    cardContent: @Composable (T) -> Unit,
) {
    val col = LocalAppColors.current
    val density = LocalDensity.current
    // This must match the spacedBy(gap) spacing of the Column below, because topOf rebuilds every
    // card's offset from heights plus gapPx.
    val gapPx = with(density) { gap.toPx() }
    // 屏高（px），用来判断拖动卡是否靠近屏幕底部边缘
    val windowHeight = with(density) { LocalConfiguration.current.screenHeightDp.dp.toPx() }

    // 每张卡片的实测高度（px），拖动时算卡片位置用
    val heights = remember { mutableStateMapOf<T, Int>() }
    // The dragged card is identified by value, so position lookups rely on T equality and indexOf,
    // which finds the first equal element.
    var dragging by remember { mutableStateOf<T?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }   // 拖动的那张累计位移（屏 px）
    // All three drag fields are reset together to null, 0f and -1 wherever a drag ends.
    var targetIndex by remember { mutableIntStateOf(-1) }     // 拖动卡最终落到的 index
    /** 区块根在窗口里的原点 Y（onGloballyPositioned 取）。 */
    val areaTop = remember { WindowOffset() }

    // 编辑态被关掉时清掉拖动状态，免得残留。
    LaunchedEffect(editing) {
        if (!editing) { dragging = null; dragOffset = 0f; targetIndex = -1 }
    }

    // ★ 拖动到屏幕顶/底附近 → 整页自动滚动，新露出的卡片一起参与排序（否则长列表底部的卡会被手指够不着）。拖动期间才跑。
    // 用 ScrollState.dispatchRawDelta 直接滚动，每帧一次。
    LaunchedEffect(dragging) {
        // This effect is keyed on dragging, so a new drag cancels the previous scroll loop and a
        // null value starts none.
        val id = dragging ?: return@LaunchedEffect
        val speed = with(density) { 9.dp.toPx() }    // 每帧滚动量（屏 px）
        val edgeTop = with(density) { 210.dp.toPx() }   // 离屏幕顶部这么近就往上滚
        val edgeBot = with(density) { 150.dp.toPx() }   // 离屏幕底部这么近就往下滚
        // One frame passes before the first edge check.
        withFrameNanos { }
        // The loop ends as soon as dragging changes on drop, cancel or edit-off. It reads the
        // cards list captured when the effect launched.
        while (dragging == id) {
            val idx = cards.indexOf(id)
            val hh = heights[id] ?: 0
            if (idx < 0) break
            // The card centre in window coordinates is the area origin plus the computed top, half
            // the height and the drag offset. With areaTop 300, heights 200 and 150 above, and a
            // 36px gap, idx 2 gives top 722; a 180px card then has its centre at 812 plus
            // dragOffset.
            val top = areaTop.value + topOf(heights, cards, gapPx, idx)
            val center = top + hh / 2f + dragOffset
            // The top trigger band is wider than the bottom one. At density 3, speed is 27px per
            // frame and the top band is 630px.
            val delta = when {
                center < edgeTop -> -speed
                center > windowHeight - edgeBot -> speed
                else -> 0f
            }
            if (delta != 0f) {
                // dispatchRawDelta returns how much was actually scrolled, which is 0 at either
                // scroll limit, so nothing moves there. Scrolling by +27 shifts the content up by
                // 27, so adding 27 to dragOffset keeps the card under the finger.
                val consumed = scrollState.dispatchRawDelta(delta)
                if (consumed != 0f) {
                    dragOffset += consumed            // 列表滚了多少，拖动卡跟着补多少，保持在手指下
                    targetIndex = computeTarget(cards, heights, gapPx, dragOffset, id)
                }
            }
            withFrameNanos { }   // 等下一帧
        }
    }

    // The value is -1 when nothing is dragged or the dragged item is no longer in cards.
    val draggingIndex = dragging?.let { cards.indexOf(it) } ?: -1

    Column(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { areaTop.value = it.positionInWindow().y },
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        // key(id) makes each card's animation state and gesture detector follow its item across
        // reorders instead of its slot.
        cards.forEachIndexed { idx, id ->
            key(id) {
                val isDrag = dragging == id
                // 非拖动卡让出拖动卡的空位：目标在它后面时被夹卡片上移一格，目标在前面时下移一格
                val targetShift = if (!isDrag && draggingIndex >= 0 && targetIndex >= 0) {
                    val dh = heights[dragging] ?: 0
                    when {
                        targetIndex > draggingIndex && idx in (draggingIndex + 1)..targetIndex -> -(dh + gapPx)
                        targetIndex < draggingIndex && idx in targetIndex until draggingIndex -> (dh + gapPx)
                        else -> 0f
                    }
                } else 0f
                // Neighbours slide over 170ms rather than jumping; returning to 0f animates them
                // back when the target changes or the drag ends.
                val animatedShift by animateFloatAsState(targetShift, animationSpec = tween(170, easing = FastOutSlowInEasing), label = "card-shift")
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .zIndex(if (isDrag) 1f else 0f)
                        .graphicsLayer {
                            // The dragged card follows the raw offset with no animation, so it
                            // tracks the finger exactly.
                            translationY = if (isDrag) dragOffset else animatedShift
                            if (isDrag) { scaleX = 1.02f; scaleY = 1.02f; shape = RoundedCornerShape(8.dp); shadowElevation = with(density) { 18.dp.toPx() } }
                        }
                        .onSizeChanged { size ->
                            // 仅高度变化才回写 map
                            if (heights[id] != size.height) heights[id] = size.height
                        },
                ) {
                    cardContent(id)
                    if (editing) {
                        // 编辑态的边框（拖动中的卡片高亮）
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, if (isDrag) col.accent.copy(alpha = 0.55f) else col.border, RoundedCornerShape(8.dp)),
                        )
                        // 长按拖动区：透明蒙层盖在卡片上接拖手势，手指接管拖动
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .pointerInput(id, cards) {
                                    // pointerInput is keyed on id and cards, so the detector
                                    // restarts when the list changes and its handlers see the
                                    // current list. onDragEnd calls commitDrag before clearing
                                    // dragging and targetIndex, because commitDrag reads both.
                                    // onDragCancel clears the state without reordering.
                                    detectDragGesturesAfterLongPress(
                                        onDragStart = {
                                            heights[id]?.let {
                                                dragging = id
                                                dragOffset = 0f
                                                // The target starts at the card's own index, so
                                                // releasing without moving makes commitDrag return
                                                // early.
                                                targetIndex = cards.indexOf(id)
                                            }
                                        },
                                        onDrag = { change, delta ->
                                            change.consume()
                                            dragOffset += delta.y
                                            targetIndex = computeTarget(cards, heights, gapPx, dragOffset, id)
                                        },
                                        onDragEnd = { commitDrag(cards, onCardsChange, dragging, targetIndex); dragging = null; dragOffset = 0f; targetIndex = -1 },
                                        onDragCancel = { dragging = null; dragOffset = 0f; targetIndex = -1 },
                                    )
                                },
                        )
                        // 删除按钮（角标）
                        if (showDelete) {
                            // The delete badge removes every element equal to id via filter and
                            // reports the shortened list.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(top = 6.dp, end = 6.dp)
                                    .size(22.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.55f))
                                    .clickable { onCardsChange(cards.filter { it != id }) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Filled.Close, contentDescription = "删除卡片", modifier = Modifier.size(13.dp), tint = Color.White)
                            }
                        }
                        // 调用方额外叠加的 UI
                        footerAdd?.invoke(this, id)
                    }
                }
            }
        }

        // 「编辑卡片」大按钮 / 底部「添加卡片」+「完成」面板
        if (!editing) {
            // Outside edit mode, the area shows only the edit button; tapping it asks the caller
            // to turn editing on.
            EditCardsButton(onClick = { onEditingChange(true) })
        } else {
            // Without onAdd, the picked item is appended through onCardsChange(cards + x). This
            // code passes the item on and does not touch hidden.
            CardEditFooter(hidden, titleOf, { added -> (onAdd ?: { x: T -> onCardsChange(cards + x) })(added) }, { onEditingChange(false) })
        }
    }
}

// 第 idx 张卡片相对区块顶部的 y（前面各卡高度 + 间距累计，px）
private fun <T> topOf(heights: SnapshotStateMap<T, Int>, cards: List<T>, gapPx: Float, idx: Int): Float {
    // Cards that are unmeasured or out of range count as height 0 but still add a gap. Heights 100
    // and 80 with a 30px gap give topOf(idx 2) = 240.
    var y = 0f
    for (i in 0 until idx) y += (heights[cards.getOrNull(i)] ?: 0) + gapPx
    return y
}
// 按拖动卡中心位置，数出中心在它上方的其他卡片数 = 目标 index
private fun <T> computeTarget(cards: List<T>, heights: SnapshotStateMap<T, Int>, gapPx: Float, dragOffset: Float, id: T): Int {
    // The result is 0 when id is missing, and the current index when the card is unmeasured.
    val curIdx = cards.indexOf(id).takeIf { it >= 0 } ?: return 0
    val h = heights[id] ?: return curIdx
    val center = topOf(heights, cards, gapPx, curIdx) + h / 2f + dragOffset
    // The count is the number of other cards whose centre lies above the dragged centre. With
    // three 100px cards, a 20px gap and A dragged by 130, A's centre is 180; B's centre at 170
    // counts and C's at 290 does not, so the target is 1.
    return cards.withIndex().count { (i, x) ->
        if (x == id) return@count false
        val xcy = topOf(heights, cards, gapPx, i) + (heights[x] ?: 0) / 2f
        xcy < center
    }.coerceIn(0, (cards.size - 1).coerceAtLeast(0))
}
private fun <T> commitDrag(cards: List<T>, onCardsChange: (List<T>) -> Unit, dragging: T?, targetIndex: Int) {
    val srcIdx = dragging?.let { cards.indexOf(it) } ?: -1
    // Nothing is reported when there is no drag, the item vanished, the target is out of range or
    // the position is unchanged.
    if (dragging == null || srcIdx < 0 || targetIndex !in cards.indices || targetIndex == srcIdx) return
    onCardsChange(movedItem(cards, srcIdx, targetIndex))
}

// 「编辑卡片」大按钮
@Composable
fun EditCardsButton(onClick: () -> Unit) {
    val col = LocalAppColors.current
    // A full-width 40dp outlined row whose only action is onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(col.textPrimary.copy(alpha = 0.03f))
            .border(1.dp, col.border, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(13.dp), tint = col.textSecondary)
        Spacer(Modifier.width(6.dp))
        Text("编辑", color = col.textSecondary, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
    }
}

// 底部编辑面板（「长按卡片拖动排序」提示 + 完成按钮 + 隐藏卡片的「添加卡片」pill 列表）
@Composable
private fun <T> CardEditFooter(hiddenSections: List<T>, titleOf: (T) -> String, onAdd: (T) -> Unit, onDone: () -> Unit) {
    val col = LocalAppColors.current
    // The footer's Done button calls onDone; each hidden item is shown as a pill that calls onAdd
    // with that item.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(col.textPrimary.copy(alpha = 0.03f))
            .border(1.dp, col.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("长按卡片拖动排序", color = col.textSecondary, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(col.textPrimary)
                    .clickable(onClick = onDone)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(13.dp), tint = col.panelBg)
                Spacer(Modifier.width(4.dp))
                Text("完成", color = col.panelBg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
        // The add section, including its label and spacing, is left out entirely when no cards are
        // hidden.
        if (hiddenSections.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("添加卡片", color = col.textSecondary, fontSize = 11.sp)
            Spacer(Modifier.height(6.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Pills wrap across lines in FlowRow; each label comes from titleOf.
                hiddenSections.forEach { s ->
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(col.panelBg, RoundedCornerShape(6.dp))
                            .border(1.dp, col.border, RoundedCornerShape(6.dp))
                            .clickable { onAdd(s) }
                            .padding(horizontal = 9.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(12.dp), tint = col.accent)
                        Spacer(Modifier.width(4.dp))
                        Text(titleOf(s), color = col.textPrimary, fontSize = 11.5.sp)
                    }
                }
            }
        }
    }
}
