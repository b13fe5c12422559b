/*
 * Packs fourteen values into an object with Compose's (Composer, Int) -> Unit content shape, so
 * journalDashContent can fill a composable slot. The values are data, summaries, selection state
 * and six callbacks. Nothing is computed here, and every invocation hands the same captured values
 * on.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composer
import com.garvibex.app.journal.CostSummary
import com.garvibex.app.journal.GoalProgress
import com.garvibex.app.journal.JournalData

// Content callback that forwards its captured values and the composer to journalDashContent.
internal class JournalDashContentLambda(
    private val rows: List<AccountRow>,
    private val data: JournalData,
    private val progress: GoalProgress,
    private val selected: Set<Period>,
    private val summary: CostSummary,
    private val personalBudgetYuan: Double?,
    private val onOpenPicker: () -> Unit,
    private val onSetGoal: () -> Unit,
    private val onClosePicker: () -> Unit,
    private val onToggle: () -> Unit,
    private val onAddExpense: () -> Unit,
    private val onEditBudget: () -> Unit,
    private val maxStreak: Int,
    private val wishes: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and the changed bitmask come from the caller and pass through unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Named arguments tie each captured value to its parameter. Without them, a reordering
        // could silently swap the six () -> Unit callbacks or the two Int counts.
        journalDashContent(
            rows = rows,
            data = data,
            progress = progress,
            selected = selected,
            summary = summary,
            personalBudgetYuan = personalBudgetYuan,
            onOpenPicker = onOpenPicker,
            onSetGoal = onSetGoal,
            onClosePicker = onClosePicker,
            onToggle = onToggle,
            onAddExpense = onAddExpense,
            onEditBudget = onEditBudget,
            maxStreak = maxStreak,
            wishes = wishes,
            composer = composer,
            changed = changed
        )
    }
}
