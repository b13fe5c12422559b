/*
 * Adapts ReorderableCardArea for the home screen. The card list, editing flag and scroll state
 * pass straight through, and the caller still owns them. Edits come back only through
 * onEditingChange and onCardsChange. The function itself decides only which hidden cards to offer
 * and how each card is titled.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.garvibex.app.HomeCardId
import com.garvibex.app.HomeCardLayout

/**
 * 首页可拖拽卡片区：编辑态下可隐藏卡片、拖动调序；
 * cardContent 由调用方注入。
 */
@Composable
fun HomeCardArea(
    cards: List<HomeCardId>,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    onCardsChange: (List<HomeCardId>) -> Unit,
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
    showHidden: Boolean = true,
    /** true=紧凑短标签，false=卡片原 title。 */
    shortTitles: Boolean = false,
    cardContent: @Composable (HomeCardId) -> Unit,
) {
    // The hidden cards come from HomeCardLayout for the current list, or the list is empty when
    // showHidden is false.
    ReorderableCardArea(
        cards = cards,
        editing = editing,
        onEditingChange = onEditingChange,
        onCardsChange = onCardsChange,
        hidden = if (showHidden) HomeCardLayout.hidden(cards) else emptyList(),
        titleOf = { id ->
            if (!shortTitles) id.title else when (id) {
                // With shortTitles on, these three cards get fixed compact labels, and every other
                // card keeps its own title.
                HomeCardId.CHARGE_CYCLE -> "加油里程"
                HomeCardId.COMPOSITION -> "周油耗分布"
                HomeCardId.RANK -> "近 6 周百公里油耗"
                else -> id.title
            }
        },
        scrollState = scrollState,
        modifier = modifier,
        cardContent = cardContent,
    )
}
