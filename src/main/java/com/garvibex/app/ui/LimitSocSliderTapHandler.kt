package com.garvibex.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import com.garvibex.app.ChargeSchedule

// Maps a tap's x position on the track (inset by the thumb radius on both ends)
// to a state-of-charge value.
internal class LimitSocSliderTapHandler(
    private val thumbRadius: Dp,
    private val onChange: (Int) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example: width 300 px and pad 20 px give usable 260, so a tap at x = 150 maps to
        // fraction 0.5. Taps inside the padding give fractions outside 0..1. A track narrower than
        // two radii floors usable at 1 px.
        detectTapGestures(
            onTap = { offset ->
                val pad: Float = thumbRadius.toPx()
                val insetPadding: Float = size.width.toFloat()
                val usable: Float = (insetPadding - 2.0f * pad).coerceAtLeast(1.0f)
                onChange.invoke(ChargeSchedule.fractionToSoc((offset.x - pad) / usable))
            }
        )
    }
}
