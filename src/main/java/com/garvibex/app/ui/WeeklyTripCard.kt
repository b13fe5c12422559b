/*
 * Renders a fixed-height card showing the recent-day trip total and a small bar chart of per-day
 * values taken from the summary's recentDays. WeeklyTripStats turns the day list into the total
 * text, the numeric series and each bar's label. The largest value sets the scale, so every bar is
 * sized relative to the busiest day. An all-zero or missing series still draws short placeholder
 * bars, and a null total shows "--".
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.MileageEnergySummary
import com.garvibex.app.WeeklyTripStats

@Composable
fun WeeklyTripCard(
  summary: MileageEnergySummary?,
  modifier: Modifier = Modifier,
) {
  val theme = LocalAppColors.current
  // A null summary yields an empty list, so values is empty, valueScale falls back to 0.0 and no
  // bars are drawn.
  val days = summary?.recentDays ?: emptyList()
  val totalText = WeeklyTripStats.totalText(days)
  val values = WeeklyTripStats.values(days)
  val valueScale = values.maxOrNull() ?: 0.0
  // False when every value is zero, which turns off today's highlight and forces placeholder bar
  // heights.
  val hasValue = valueScale > 0.0

  // The height comes from pairCardHeight with the system font scale, so the card height follows
  // the user's text size.
  val cardHeight = pairCardHeight(LocalDensity.current.fontScale)

  Column(
    modifier =
      modifier
        .height(cardHeight)
        .clip(RoundedCornerShape(8.dp))
        .background(theme.panelBg, RoundedCornerShape(8.dp))
        .padding(horizontal = 12.dp, vertical = 11.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      text = "近7天行程",
      color = theme.textPrimary,
      fontSize = 12.sp,
      fontWeight = FontWeight.Medium,
    )

    Spacer(Modifier.height(4.dp))

    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Bottom,
    ) {
      Text(
        text = totalText ?: "--",
        color = theme.textPrimary,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.4).sp,
        maxLines = 1,
      )
      Spacer(Modifier.width(3.dp))
      Text(
        text = "公里",
        modifier = Modifier.padding(bottom = 2.dp),
        color = theme.textSecondary,
        fontSize = 10.sp,
      )
    }

    Spacer(Modifier.height(7.dp))

    // weight(1f) gives the chart all the height left after the header, since the card height is
    // fixed.
    Row(
      modifier = Modifier.fillMaxWidth().weight(1f),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Bottom,
    ) {

      values.forEachIndexed { index, value ->
        val isToday = hasValue && index == values.lastIndex
        // The tallest bar gets 0.82 of the height and others scale linearly, with 0.08 as a floor;
        // e.g. with a scale of 8, a value of 4 gives 0.41, and 0.5 gives 0.051, raised to 0.08.
        val ratio =
          if (!hasValue) 0.08f else maxOf(0.08f, (value / valueScale).toFloat() * 0.82f)
        Column(
          modifier = Modifier.weight(1f).fillMaxHeight(),
          verticalArrangement = Arrangement.Bottom,
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          val dayText = WeeklyTripStats.dayText(value)

          // The label comes from WeeklyTripStats.dayText and is kept on one line so narrow columns
          // do not wrap it.
          Text(
            text = dayText,
            color = if (isToday) theme.accent else theme.textSecondary.copy(alpha = 0.9f),
            fontSize = 7.sp,
            fontWeight = if (isToday) FontWeight.SemiBold else FontWeight.Normal,
            softWrap = false,
            maxLines = 1,
          )

          Spacer(Modifier.height(3.dp))

          Box(
            modifier =
              Modifier
                .fillMaxWidth()
                .fillMaxHeight(ratio)
                .clip(
                  RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp, bottomStart = 2.dp, bottomEnd = 2.dp),
                )
                .background(
                  Brush.verticalGradient(
                    listOf(
                      if (isToday) theme.accent else theme.accent.copy(alpha = 0.65f),
                      if (isToday) theme.accent.copy(alpha = 0.5f) else theme.accent.copy(alpha = 0.14f),
                    ),
                  ),
                ),
          )
        }
      }
    }
  }
}
