/*
 * Reusable Compose surfaces that take their colors from LocalAppColors: a titled card, a circular
 * icon button, a bottom navigation dock, a list row and a selectable option surface. DockBar is
 * the most involved. It splits its measured width evenly among the items and animates a capsule to
 * the selected slot. When a Backdrop is supplied, it renders both the dock and the capsule through
 * drawBackdrop effects; otherwise it uses flat rounded backgrounds. None of these composables hold
 * selection state: callers pass selectedIndex or selected and react through the click callbacks.
 */
package com.garvibex.app.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight

/**
 * Shadow and background are applied before padding, so the 16dp inset sits inside the painted card
 * rather than around it.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    radius: Dp = 20.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = LocalAppColors.current
    val shape = RoundedCornerShape(radius)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(4.dp, shape)
            .background(colors.cardBg, shape)
            .padding(16.dp)
    ) {
        // A null title skips both the text and its 12dp spacer, so content starts flush at the top
        // inset.
        if (title != null) {
            Text(title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(12.dp))
        }
        content()
    }
}

/**
 * The default tint is read from LocalAppColors at the call site, so it follows the theme in effect
 * where the button is placed.
 */
@Composable
fun CircleIconButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    tint: Color = LocalAppColors.current.textPrimary
) {
    val colors = LocalAppColors.current
    // The remembered interaction source survives recomposition and feeds the pressed state below.
    // Because indication is null, the background swap to chipBgActive is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val bg = if (pressed) colors.chipBgActive else colors.iconBg
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(bg, CircleShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is scaled to 52% of the button, e.g. 36dp gives an icon of about 18.7dp.
        Icon(icon, contentDescription, tint = tint, modifier = Modifier.size(size * 0.52f))
    }
}

/**
 * The dock fills the available width minus 16dp on each side, sits 8dp above the navigation bar
 * inset and is 64dp tall.
 */
@Composable
fun DockBar(
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    items: List<NavItem>,
    backdrop: Backdrop? = null
) {
    val colors = LocalAppColors.current

    // The dock surface color is used only on the backdrop path; without a backdrop the dock falls
    // back to colors.dockBg.
    val dockSurfaceColor = if (colors.isDark)
        Color(0xFF14161A).copy(alpha = 0.22f) else Color.White.copy(alpha = 0.20f)
    val capsuleSurfaceColor = if (colors.isDark)
        Color(0xFF2A2D33).copy(alpha = 0.38f) else Color.White.copy(alpha = 0.34f)

    // Shared shape provider for the dock and the capsule backdrops
    val pillShape = remember { { RoundedCornerShape(50) } }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 8.dp)
            .navigationBarsPadding()
            .height(64.dp)
    ) {
        // maxWidth already excludes the padding applied before BoxWithConstraints.
        // coerceAtLeast(1) avoids dividing by zero when items is empty. For example, 328dp across
        // 4 items gives 82dp slots, so selectedIndex 2 targets an offset of 164dp. A negative
        // index is clamped to 0 and rests the capsule on the first slot.
        val itemWidth = maxWidth / items.size.coerceAtLeast(1)
        // spring takes dampingRatio 0.86 and stiffness 380, so the capsule settles with little
        // overshoot when the selection changes.
        val indicatorOffset by animateDpAsState(
            targetValue = itemWidth * selectedIndex.coerceAtLeast(0),
            animationSpec = spring(0.86f, 380f),
            label = "dock-indicator"
        )

        // --- Outer dock ---
        Box(
            Modifier
                .fillMaxSize()
                .then(
                    if (backdrop != null) Modifier.drawBackdrop(
                        backdrop = backdrop,
                        shape = pillShape,
                        effects = remember { {
                            // The effect values are given in dp and converted with toPx inside the
                            // effect scope, so they follow screen density. Because the remember
                            // has no keys, this effects lambda is created once for the
                            // composable's lifetime.
                            vibrancy()
                            lens(28f.dp.toPx(), 22f.dp.toPx(), depthEffect = true)
                            blur(2f.dp.toPx())
                        } },
                        highlight = remember { {
                            Highlight.Default.copy(width = 1.5.dp, alpha = 0.95f)
                        } },
                        onDrawSurface = remember(dockSurfaceColor) { {
                            drawRect(dockSurfaceColor)
                        } }
                    ) else Modifier.background(colors.dockBg, RoundedCornerShape(50))
                )
        )

        // --- Capsule indicator: liquid glass lens ---
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .offset(x = indicatorOffset)
                .padding(4.dp)
                .width(itemWidth)
                .fillMaxHeight()
                .then(
                    if (backdrop != null) Modifier.drawBackdrop(
                        backdrop = backdrop,
                        shape = pillShape,
                        effects = remember { {
                            // The capsule uses the same effect chain as the dock, but with smaller
                            // lens and blur values and a thinner highlight.
                            vibrancy()
                            lens(16f.dp.toPx(), 14f.dp.toPx(), depthEffect = true)
                            blur(1f.dp.toPx())
                        } },
                        highlight = remember { {
                            Highlight.Default.copy(width = 1.dp, alpha = 0.8f)
                        } },
                        onDrawSurface = remember(capsuleSurfaceColor) { {
                            drawRect(capsuleSurfaceColor)
                        } }
                    ) else Modifier.background(capsuleSurfaceColor, RoundedCornerShape(50))
                )
        )

        // The Row is drawn after the dock and capsule, so the items sit on top and receive taps.
        // weight(1f) gives each column the same share as itemWidth, which keeps the capsule
        // aligned with its slot.
        Row(Modifier.fillMaxSize()) {
            items.forEachIndexed { index, item ->
                val selected = index == selectedIndex
                val iconTint = if (selected) colors.accent else colors.dockUnselected
                val interaction = remember { MutableInteractionSource() }
                // The click lambda is keyed on onSelect and index, so a new lambda is built only
                // when either one changes.
                val onClick = remember(onSelect, index) { { onSelect(index) } }
                
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(interactionSource = interaction, indication = null, onClick = onClick),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A drawable resource takes precedence over a vector icon. If both are null,
                    // only the label is shown.
                    val iconRes = item.iconRes
                    if (iconRes != null) {
                        Icon(
                            painter = painterResource(iconRes),
                            contentDescription = item.label,
                            tint = iconTint,
                            modifier = Modifier.size(26.dp)
                        )
                    } else if (item.icon != null) {
                        Icon(
                            imageVector = item.icon,
                            contentDescription = item.label,
                            tint = iconTint,
                            modifier = Modifier.size(26.dp)
                        )
                    }
                    Spacer(Modifier.height(3.dp))
                    // The label reuses the icon tint and turns semibold when selected, so both
                    // icon and label mark the active slot.
                    Text(
                        item.label,
                        color = iconTint,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

/**
 * The row is always drawn with a rounded background, but clipping and click handling are added
 * only when onClick is non-null. This keeps the click ripple inside the 16dp corners and leaves
 * non-interactive rows without click semantics.
 */
@Composable
fun ListRow(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val colors = LocalAppColors.current
    val shape = RoundedCornerShape(16.dp)
    val base = modifier
        .fillMaxWidth()
        .background(colors.cardBg, shape)
    Box(
        modifier = if (onClick != null)
            base.clip(shape).clickable(onClick = onClick)
        else base
    ) { content() }
}

/**
 * Selection changes both the fill and the border color; an unselected surface keeps a transparent
 * 1dp border, so the modifier chain is the same in both states. No click handling or inner padding
 * is added here, so callers supply those through modifier or content.
 */
@Composable
fun OptionSurface(
    selected: Boolean,
    modifier: Modifier = Modifier,
    radius: Dp = 14.dp,
    content: @Composable () -> Unit
) {
    val colors = LocalAppColors.current
    val shape = RoundedCornerShape(radius)
    val bg = if (selected) colors.chipBgActive else colors.chipBg
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(bg, shape)
            .border(1.dp, if (selected) colors.accent.copy(alpha = 0.45f) else Color.Transparent, shape)
    ) { content() }
}
