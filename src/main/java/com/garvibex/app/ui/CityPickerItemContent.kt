/*
 * Renders one lazy-list row for the city at an index in one of three states. Cities in checkedIds
 * show a fixed label and ignore row taps. Cities in wishedIds show a different label. Every other
 * city shows a tappable chip that calls onWish. Row taps reach onPick only for cities not in
 * checkedIds, and the checked state wins over the wished one.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.journal.City

// One row of the city picker: checked cities can't be picked again, others can be added to the wish list.
internal class CityPickerItemContent(
    private val items: List<City>,
    private val checkedIds: Set<CityId>,
    private val wishedIds: Set<CityId>,
    private val onPick: (City) -> Unit,
    private val colors: AppColors,
    private val onWish: (City) -> Unit
) {
    /**
     * index must be a valid position in items, or the lookup below throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val city = items[index]
        // Both flags are independent set lookups, so a city can be in both sets; the if chain
        // below decides which one shows.
        val picked = city.id in checkedIds
        val wished = city.id in wishedIds
        val itemShape = RoundedCornerShape(10.dp)
        // Modifier order matters here. clickable follows clip, so the ripple keeps the rounded
        // corners. padding follows clickable, so the padded area also takes taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(itemShape)
                .clickable(enabled = !picked) { onPick(city) }
                .padding(horizontal = 8.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Checked cities get the secondary color, matching their disabled row tap.
            Text(
                text = city.name,
                color = if (picked) {
                    colors.textSecondary
                } else {
                    colors.textPrimary
                },
                fontSize = 14.sp
            )
            // The weighted spacer takes all the leftover width and pushes the trailing label or
            // chip to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            // Only one trailing element is shown, picked in the order checked, then wished, then
            // chip.
            if (picked) {
                Text(
                    text = "\u5df2\u70b9\u4eae",
                    color = colors.accent,
                    fontSize = 10.sp
                )
            } else if (wished) {
                // Wished cities use WishStroke rather than the accent color, and they get no chip,
                // so they can't be wished again from this row.
                Text(
                    text = "\u5df2\u5728\u5fc3\u613f\u5355",
                    color = WishStroke,
                    fontSize = 10.sp
                )
            } else {
                // The chip has its own clickable, so a tap on it goes to onWish instead of the
                // row's onPick.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.accent.copy(alpha = 0.1f))
                        .border(1.dp, colors.accent.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
                        .clickable { onWish(city) }
                        .padding(horizontal = 9.dp, vertical = 4.dp)
                ) {
                    // The label uses the full accent color, while the chip's fill and border use
                    // the same color at 0.1 and 0.3 alpha.
                    Text(
                        text = "\u60f3\u53bb",
                        color = colors.accent,
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}
