@file:JvmName("PairCardMetricsKt")

package com.garvibex.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Example: at font scale 1.3 the card is 172 × 1.3 = 223.6dp tall.
 */
private const val BASE_HEIGHT_DP = 172f

/**
 * Example: at scale 1.3 the car is 60 × (1 + 0.3 × 0.6) = 70.8dp wide.
 */
private const val BASE_CAR_WIDTH_DP = 60f

// Only part of the scale's overshoot is added to the car width: at MAX_SCALE
// this gives +18% instead of +30%.
private const val CAR_WIDTH_COMPENSATION = 0.6f

// Upper bound on the card scale.
private const val MAX_SCALE = 1.3f

/** Pair-card size multiplier from the font scale: NaN and values below 1 give 1,
 *  larger values are capped at [MAX_SCALE]. */
internal fun pairCardScale(fontScale: Float): Float =
    if (fontScale.isNaN() || fontScale <= 1f) 1f else fontScale.coerceAtMost(MAX_SCALE)

/** Pair full-layout card height: 172dp at scale 1. */
internal fun pairCardHeight(fontScale: Float): Dp =
    (BASE_HEIGHT_DP * pairCardScale(fontScale)).dp

/** Car width in the pair card; grows with only part of the card scale. */
internal fun pairCardCarWidth(fontScale: Float): Dp =
    (BASE_CAR_WIDTH_DP * (1f + (pairCardScale(fontScale) - 1f) * CAR_WIDTH_COMPENSATION)).dp
