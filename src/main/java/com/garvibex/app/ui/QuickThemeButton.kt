/*
 * Draws a small tappable dot whose size and glow pulse in a slow breathing loop and which shrinks
 * while pressed, calling onClick on tap. rememberBreathPhase advances a 0–1 phase once per frame,
 * breathCurve turns that phase into a smooth 0–1 value, and breathScaleAt turns it into a radius
 * factor. Both the phase and the press scale are read inside draw or layer lambdas. The dark
 * branch draws a white bloom and core, and the light branch draws dark glows under a white dot.
 */
package com.garvibex.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos

/**
 * Length of one full breath in nanoseconds, which is 3.4 seconds from smallest back to smallest.
 */
private const val BREATH_CYCLE_NS = 3_400_000_000L
/**
 * With zero, the elapsed-time check always passes, so the phase updates on every frame after the
 * first.
 */
private const val BREATH_FRAME_INTERVAL_NS = 0L
private val TOUCH_SIZE = 44.dp
/**
 * Base dot radius, which breathScaleAt multiplies by a factor between 0.62 and 1.
 */
private val DOT_RADIUS = 8.dp

/**
 * Raised cosine that starts at 0, peaks at 1 at phase 0.5 and returns to 0; for example, phase
 * 0.25 gives 0.5.
 */
fun breathCurve(phase: Float): Float {
    return 0.5f - cos(2f * PI.toFloat() * phase) * 0.5f
}

/**
 * Maps the curve onto 0.62–1.0, so at phase 0.5 the dot is at the full 8dp and at phase 0 it is
 * about 4.96dp.
 */
fun breathScaleAt(phase: Float): Float {
    return 0.62f + breathCurve(phase) * 0.38f
}

@Composable
fun QuickThemeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppColors.current
    val dark = c.isDark
    val phase = rememberBreathPhase()
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Eases to 0.78 while the pointer is down and back to 1 on release, over 140 ms.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.78f else 1f,
        animationSpec = tween(140, easing = FastOutSlowInEasing),
        label = "quickThemePress",
    )
    // Passing no indication means the only visual press feedback is the scale animation.
    Box(
        modifier = modifier.size(TOUCH_SIZE).clickable(interactionSource = interaction, indication = null, onClick = onClick).semantics { contentDescription = "随机切换壁纸" },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = pressScale; scaleY = pressScale }) {
            if (dark) {
                // Light breathing
                val b = breathCurve(phase.value)
                // Bloom intensity ranges from 0.55 to 1, so the bloom alpha runs from about 0.099
                // to 0.18.
                val k = 0.55f + 0.45f * b
                val c1 = Offset(size.width / 2f, size.height / 2f)
                // The core radius and the bloom radius (2.3 times the core) grow and shrink
                // together.
                val r = DOT_RADIUS.toPx() * breathScaleAt(phase.value)

                // Soft outer bloom
                val bloom = r * 2.3f
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color.White.copy(alpha = k * 0.18f),
                            Color.White.copy(alpha = 0f),
                        ),
                        center = c1,
                        radius = bloom,
                    ),
                    radius = bloom, center = c1,
                )
                // Bright breathing core
                drawCircle(Color.White.copy(alpha = 0.44f + b * 0.26f), radius = r, center = c1)
            } else {
                // Gentle diffusion
                val b = breathCurve(phase.value)
                val k = 0.6f + 0.4f * b
                val c1 = Offset(size.width / 2f, size.height / 2f)
                val r1 = DOT_RADIUS.toPx() * breathScaleAt(phase.value)
                val r2 = r1 * 2.3f
                // The inner glow radius sits between the dot radius and the outer glow radius.
                val r3 = r1 * 1.55f
                // Outer glow
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF15171C).copy(alpha = k * 0.13f),
                            Color(0xFF15171C).copy(alpha = 0f),
                        ),
                        center = c1, radius = r2,
                    ),
                    radius = r2, center = c1,
                )
                // Crisp inner glow
                val cShadow = Offset(c1.x, c1.y + 0.7f.dp.toPx())
                // Its centre is shifted 0.7dp down from the dot, so it reads as a soft shadow
                // beneath it.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF15171C).copy(alpha = 0.20f + 0.06f * b),
                            Color(0xFF15171C).copy(alpha = 0f),
                        ),
                        center = cShadow, radius = r3,
                    ),
                    radius = r3, center = cShadow,
                )
                // Pure white dot
                drawCircle(Color.White.copy(alpha = 0.82f + b * 0.12f), radius = r1, center = c1)
            }
        }
    }
}

@Composable
private fun rememberBreathPhase(): State<Float> {
    val phase = remember { mutableFloatStateOf(0f) }
    // The Unit key starts the loop once and keeps it running until the composable leaves
    // composition.
    LaunchedEffect(Unit) {
        var origin = 0L
        var nextFrameAt = 0L
        while (true) {
            // A zero origin marks the first frame, which only records timestamps and leaves the
            // phase at 0.
            withFrameNanos { now ->
                if (origin == 0L) {
                    origin = now
                    nextFrameAt = now
                } else if (now - nextFrameAt >= BREATH_FRAME_INTERVAL_NS) {
                    nextFrameAt = now
                    // The elapsed time is wrapped by the cycle length; for example, 5.1e9 ns gives
                    // 1.7e9 / 3.4e9 = 0.5.
                    phase.floatValue = ((now - origin) % BREATH_CYCLE_NS).toFloat() / BREATH_CYCLE_NS
                }
            }
        }
    }
    return phase
}
