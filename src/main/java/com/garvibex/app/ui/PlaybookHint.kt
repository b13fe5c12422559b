package com.garvibex.app.ui

import android.content.Context
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * One-time onboarding hint. Its seen state is stored in a dedicated SharedPreferences file.
 */
object PlaybookHint {
  private const val PREFS = "onboarding_hints"
  /**
   * Renaming this key makes the hint show again for everyone, because the old flag is no longer
   * read.
   */
  private const val KEY_DONE = "playbook_hint_done_v1"

  fun isDone(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)

  fun markDone(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DONE, true).apply()
  }
}

/**
 * A coach-mark overlay that points at the Playbook icon.
 *
 * Layout: full-size overlay, positioned relative to its own origin in root coordinates.
 *  - a two-ring concentric pulse centered on the anchor,
 *  - a small touch indicator badge bobbing below and to the right of the anchor,
 *  - a callout card placed below the anchor, right-aligned to its right edge and kept at least 14dp from the left.
 */
@Composable
fun PlaybookCoachMark(
    anchor: Rect,                   // icon bounds in root coordinates
    onOpen: () -> Unit,             // tap "打开看看"
    onNeverShowAgain: () -> Unit    // tap "不再提示"
) {
    val ac = LocalAppColors.current
    val density = LocalDensity.current

    // Whole-overlay coordinate frame: map a root-space point to our local frame.
    val originInRoot = remember { mutableStateOf<Offset?>(null) }
    // The Box may not start at the root's (0,0), for example when placed below insets. Reading its
    // own root bounds lets root-space anchors line up with it.
    Box(Modifier.fillMaxSize().onGloballyPositioned {
        originInRoot.value = it.boundsInRoot().topLeft
    }) {
        // The first composition draws nothing: the origin is only known after layout. Setting it
        // recomposes this Box, and an unchanged top-left on later layouts doesn't trigger another
        // recomposition. Every position below is relative to this Box, so a root-space point minus
        // the origin gives a local point.
        val origin = originInRoot.value ?: return@Box   // wait one frame for the origin to settle
        val anchorCenter = Offset(
            anchor.center.x - origin.x,
            anchor.center.y - origin.y
        )

        // These pixel sizes must match the .size(46.dp) and .size(28.dp) modifiers below. The
        // offsets subtract half of them to center each box on its target point.
        val ringPx = with(density) { 46.dp.toPx() }       // pulse ring box
        val touchDotPx = with(density) { 28.dp.toPx() }   // touch indicator circle
        val touchOffsetPx = with(density) { 11.dp.toPx() } // touch indicator x offset from the anchor center
        val touchDropPx = with(density) { 30.dp.toPx() }  // touch indicator y offset from the anchor center
        val bobPx = with(density) { 6.dp.toPx() }         // bob amplitude
        val cardWidth = 250.dp
        val cardWidthPx = with(density) { cardWidth.toPx() }
        val cardEdgePadPx = with(density) { 14.dp.toPx() }

        // Card y: drop below the icon.
        val cardY = (with(density) { 52.dp.toPx() } + anchorCenter.y).roundToInt()

        // Live pulse on the ring stack — main attention signal.
        val transition = rememberInfiniteTransition(label = "playbookHint")
        // Both animations share one transition but run on separate periods (1500ms restart and
        // 720ms reverse), so the pulse and the bob drift in and out of phase.
        val progress by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1500, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "pulse"
        )
        // Tap-hint indicator bobs up and down so it doesn't look static.
        val bobPhase by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 720, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "bob"
        )

        // --- 1. pulse ring stack, anchored at the icon center ---
        // Two concentric rings: a subtle filled glow + a 1.4dp stroke that fades out as it expands.
        Box(
            Modifier
                .offset {
                    // Subtracting half the ring size centers the box on the anchor. For example,
                    // at density 3 the ring is 138px, so an anchor center x of 200 gives a left
                    // edge of 131. The lambda form reads the position during placement rather than
                    // composition.
                    IntOffset(
                        (anchorCenter.x - ringPx / 2).roundToInt(),
                        (anchorCenter.y - ringPx / 2).roundToInt()
                    )
                }
                .size(46.dp),
            contentAlignment = Alignment.Center
        ) {
            // soft inner halo — constant alpha so the icon never goes invisible
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        ac.accent.copy(alpha = 0.14f),
                        CircleShape
                    )
                    .border(1.4.dp, ac.accent.copy(alpha = 0.55f), CircleShape)
            )
            // expanding stroke ring
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The scale happens in the graphics layer, so layout stays 46dp while the
                        // ring draws up to about 74.5dp (46 × 1.62). At progress 1 the alpha
                        // reaches 0, so the Restart jump back to scale 1 can't be seen.
                        val s = 1f + progress * 0.62f      // 1.0 → 1.62 size growth
                        scaleX = s
                        scaleY = s
                        alpha = (1f - progress) * 0.45f     // fade as it grows out
                    }
                    .border(1.4.dp, ac.accent, CircleShape)
            )
        }

        // --- 2. tap-hint touch indicator, below and right of the icon center ---
        Box(
            Modifier
                .offset {
                    // The dot's center sits 11dp right of and 30dp below the anchor center. For
                    // example, at density 2 an anchor center of (300,100) gives a top-left of
                    // (294,132) before the bob.
                    IntOffset(
                        (anchorCenter.x + touchOffsetPx - touchDotPx / 2).roundToInt(),
                        (anchorCenter.y + touchDropPx - touchDotPx / 2).roundToInt()
                    )
                }
                .graphicsLayer {
                    // vertical bob: up to 6dp upwards
                    translationY = -bobPhase * bobPx
                }
                .size(28.dp),
            contentAlignment = Alignment.Center
        ) {
            // glass circle
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        (if (ac.isDark) ac.bgTop else Color.White).copy(alpha = if (ac.isDark) 0.86f else 0.92f),
                        CircleShape
                    )
            )
            // tap glyph
            Icon(
                Icons.Rounded.TouchApp,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ac.accent
            )
        }

        // --- 3. callout card below the icon ---
        // Right-aligned to the icon's right edge; kept at least 14dp from the left edge.
        val cardX = (anchor.right - origin.x - cardWidthPx).coerceAtLeast(cardEdgePadPx)
        // The left edge is the anchor's right edge minus the card width, converted to the local
        // frame. Only the left side is clamped. For example, at density 2 with anchor.right 400px
        // and origin.x 0, 400 − 500 = −100, which is raised to 28px.
        val finalCardX = cardX.roundToInt()
        // The shadow comes before the clip so it isn't clipped away. The border comes before the
        // padding so it sits on the card's edge while the content is inset.
        Column(
            Modifier
                .offset { IntOffset(finalCardX, cardY) }
                .width(cardWidth)
                .shadow(14.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(ac.panelBg)
                .border(1.dp, ac.accent.copy(alpha = 0.20f), RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row: small icon + label
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Rounded.TouchApp,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = ac.accent
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "先看一眼右上角",
                    color = ac.textPrimary,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(6.dp))
            // Body copy
            Text(
                "点这个图标进「玩法说明」：车模、四季主题、快捷控车、怎么和官方 App 同时登录，都写在那几页里。",
                color = ac.textSecondary,
                fontSize = 11.5.sp,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(11.dp))
            // Action row: muted "不再提示" + accent primary button
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The clip comes before clickable so the ripple is rounded. The padding comes
                // after clickable so it enlarges the touch area around the short label.
                Text(
                    "不再提示",
                    color = ac.textSecondary,
                    fontSize = 11.5.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onNeverShowAgain)
                        .padding(horizontal = 6.dp, vertical = 5.dp)
                )
                // The weight takes the remaining width, which makes the Row fill the card and
                // pushes the primary button to its right edge.
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(ac.accent.copy(alpha = 0.16f))
                        .clickable(onClick = onOpen)
                        .padding(horizontal = 13.dp, vertical = 7.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        "打开看看",
                        color = ac.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
