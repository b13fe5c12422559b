/*
 * Draws a fixed 116 dp home card as layers in one Box, bottom to top: a backdrop image, a
 * horizontal and a vertical darkening gradient, a text column, and an optional corner button.
 * Status and summary values go through OwnershipStats helpers to build the day count, the mileage
 * text and one consumption line. A null result shows as "--" or hides the line. The backdrop
 * record picked by id supplies the image resource, its id and the scrim strength. The target value
 * decides whether onClick goes to the whole card, to the corner button, or nowhere.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.MileageEnergySummary
import com.garvibex.app.OwnershipStats
import com.garvibex.app.QuickTarget

/**
 * Home ownership card.
 *
 * Shows a header, the ownership day count with the current mileage, and an
 * optional energy or fuel line over the selected backdrop.
 */
@Composable
fun OwnershipCard(
    status: CarStatus?,
    summary: MileageEnergySummary?,
    backdropId: String? = null,
    target: QuickTarget? = QuickTarget.NONE,
    onClick: () -> Unit = {},
    bitmap: ImageBitmap? = null,
    modifier: Modifier = Modifier,
) {
    // One shadow is shared by every Text so all labels stand out the same way on bright backdrops;
    // it is offset one pixel down with a 6 pixel blur.
    val shadow = Shadow(
        color = Color.Black.copy(alpha = 0.40f),
        offset = Offset(0f, 1f),
        blurRadius = 6f,
    )
    // days can come back null; the day Text then shows "--" instead.
    val days = OwnershipStats.days(summary?.ownershipDays)
    // The live status mileage is passed first and the summary total second; either may be null,
    // and a null formatted result shows as "--".
    val km = OwnershipStats.formatKm(
        OwnershipStats.currentKm(status?.totalMileage, summary?.totalMileageKm),
    )
    // Only the builder chosen by the fuel-only check reads these values: fuel-only cars use fq and
    // fe, and all others, including a null status, use ec and ef.
    val ef = summary?.overallConsumption
    val fe = summary?.overallFuelPer100
    val ec = summary?.cumulativeEnergyKwh
    val fq = summary?.cumulativeFuelLiters
    
    // 纯燃油车显示油耗，其余显示能耗。
    val line = if (status?.isFuelOnly == true) OwnershipStats.fuelLine(fq, fe) else OwnershipStats.energyLine(ec, ef)
    // bd.scrim sets the left edge of the horizontal gradient. For example, a scrim of 0.5 gives
    // alpha 0.5 at the left edge and 0.5 × 0.28 = 0.14 at 55% of the width, fading to transparent
    // on the right.
    val bd = OwnershipBackdrops.byId(backdropId)

    // The source is remembered so it survives recomposition, and it is passed with indication =
    // null, so a tap draws no ripple.
    val interaction = remember { MutableInteractionSource() }
    // Only TAP makes the whole card clickable. DOT sends onClick to the corner button instead, and
    // NONE or a null target leaves the card without any click handling.
    Box(
        modifier
            .fillMaxWidth()
            .height(116.dp)
            .clip(RoundedCornerShape(8.dp))
            .then(if (target == QuickTarget.TAP) Modifier.clickable(
                interactionSource = interaction, indication = null, onClick = onClick
            ) else Modifier),
    ) {
        // 背景图片：自定义背景使用传入的 bitmap，否则使用内置资源。
        if (bitmap != null && bd.id == "custom") {
            // The bitmap is drawn only when it is non-null and the backdrop id is "custom"; a
            // custom backdrop with no bitmap falls back to the resource image.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(bd.res),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // 横向渐变：左侧按 scrim 压暗，向右过渡到透明。
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0.0f to Color.Black.copy(alpha = bd.scrim),
                        0.55f to Color.Black.copy(alpha = bd.scrim * 0.28f),
                        1.0f to Color.Transparent,
                    ),
                ),
        )
        // 竖向：底部再压一点，托住底行 mileage。
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.0f to Color.Transparent,
                        0.55f to Color.Transparent,
                        1.0f to Color.Black.copy(alpha = 0.26f),
                    ),
                ),
        )
        // The column fills the card, and its 20 dp start padding puts the text over the darkest
        // part of the horizontal scrim; no bottom padding is set.
        Column(Modifier.matchParentSize().padding(start = 20.dp, top = 16.dp, end = 16.dp)) {
            Text(
                "我与我的爱车走过",
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 15.sp,
                style = TextStyle(shadow = shadow),
                letterSpacing = 0.3.sp,
                maxLines = 1,
            )
            Spacer(Modifier.height(7.dp))
            // Bottom alignment sets the small unit labels against the bottom of the 30 sp numbers,
            // and their 5 dp bottom padding lifts them up toward the numbers' baseline.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    days?.toString() ?: "--",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = (-1).sp,
                    style = TextStyle(shadow = shadow),
                    maxLines = 1,
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    "天",
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 13.sp,
                    style = TextStyle(shadow = shadow),
                    modifier = Modifier.padding(bottom = 5.dp),
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    km ?: "--",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = (-1).sp,
                    style = TextStyle(shadow = shadow),
                    maxLines = 1,
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    "公里",
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 13.sp,
                    style = TextStyle(shadow = shadow),
                    modifier = Modifier.padding(bottom = 5.dp),
                )
            }
            // With no line, the spacer is skipped as well, so the card shows only the header and
            // the number row; a long line is cut to one row with an ellipsis.
            if (line != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    line,
                    color = Color.White.copy(alpha = 0.82f),
                    fontSize = 11.5.sp,
                    letterSpacing = 0.2.sp,
                    style = TextStyle(shadow = shadow),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The button gets the same onClick and sits in the top-right corner; it is declared last,
        // so it draws above the gradients and the text.
        if (target == QuickTarget.DOT) {
            QuickThemeButton(onClick, Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 6.dp))
        }
    }
}
