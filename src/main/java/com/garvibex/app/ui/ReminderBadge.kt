package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.journal.CostCategory

/**
 * The Journal reminder list's row badge. Most categories keep their
 * [CategoryIcon]; SERVICE and INSURANCE get drawn marks instead:
 * a hex bolt holding a wrench for service, a shield with a 保 for insurance.
 */
@Composable
fun ReminderBadge(category: CostCategory, size: Dp = 34.dp, modifier: Modifier = Modifier) {
    val textPrimary = LocalAppColors.current.textPrimary
    val panelBg = LocalAppColors.current.panelBg
    when (category) {
        CostCategory.SERVICE -> HexWrenchBadge(textPrimary, panelBg, size, modifier)
        CostCategory.INSURANCE -> ShieldBadge(textPrimary, panelBg, size, modifier)
        else -> CategoryIcon(category, modifier = modifier, size = size)
    }
}

/** A filled hex bolt with a wrench drawn over it in panel color, clipped to the bolt. */
@Composable
private fun HexWrenchBadge(textColor: Color, bg: Color, size: Dp, modifier: Modifier) {
    Canvas(modifier = modifier.size(size)) {
        // Shapes are laid out on a 24-unit grid scaled to the shorter side; a 68 px canvas gives u
        // of about 2.83 px.
        val u = this.size.minDimension / 24f
        val hex = Path().apply {
            moveTo(6.5f * u, 2.7f * u)
            lineTo(17.5f * u, 2.7f * u)
            lineTo(21.3f * u, 12f * u)
            lineTo(17.5f * u, 21.3f * u)
            lineTo(6.5f * u, 21.3f * u)
            lineTo(2.7f * u, 12f * u)
            close()
        }
        drawPath(hex, textColor)
        // Round-joined outline over the fill.
        drawPath(hex, textColor, style = Stroke(width = 1.4f * u, join = StrokeJoin.Round))
        // The wrench is clipped to the bolt.
        withTransform({ clipPath(hex, ClipOp.Intersect) }) {
            // The colors are passed swapped, so the wrench body takes panel color and its jaw
            // notch takes the bolt color, reading as a gap.
            drawWrench(bg, textColor, u)
        }
    }
}

private fun DrawScope.drawWrench(mark: Color, fill: Color, u: Float) {
    val cx = 8.9f * u
    val cy = 8.9f * u
    drawCircle(mark, radius = 4.35f * u, center = Offset(cx, cy))
    // The handle starts about 2.55u from the head's centre, inside its 4.35u radius, so the two
    // shapes join.
    drawLine(
        mark,
        Offset(10.7f * u, 10.7f * u),
        Offset(16.4f * u, 16.4f * u),
        strokeWidth = 3.5f * u,
        cap = StrokeCap.Round,
    )
    // Jaw notch in the fill color, rotated along the handle's diagonal.
    withTransform({ rotate(-45f, Offset(cx, cy)) }) {
        // This is drawn after the head so it cuts into it, and it reaches 11u from the centre,
        // past the head's rim; the bolt clip trims the part outside the hex.
        val jaw = Path().apply {
            moveTo(cx - 0.85f * u, cy + 0.4f * u)
            lineTo(cx + 0.85f * u, cy + 0.4f * u)
            lineTo(cx + 2.5f * u, cy - 11f * u)
            lineTo(cx - 2.5f * u, cy - 11f * u)
            close()
        }
        drawPath(jaw, fill)
    }
}

/** A filled shield with a bold 保 centred on it in panel color. */
@Composable
private fun ShieldBadge(textColor: Color, bg: Color, size: Dp, modifier: Modifier) {
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // The caller's modifier sits on the Box, and the canvas takes only the size, so the glyph
        // overlays it centred.
        Canvas(modifier = Modifier.size(size)) {
            val u = this.size.minDimension / 24f
            val shield = Path().apply {
                moveTo(12f * u, 2.3f * u)
                cubicTo(15.2f * u, 3.9f * u, 18.3f * u, 4.7f * u, 20.5f * u, 5f * u)
                cubicTo(20.9f * u, 11.2f * u, 19.4f * u, 16.5f * u, 16.2f * u, 19.6f * u)
                cubicTo(14.9f * u, 20.9f * u, 13.3f * u, 21.6f * u, 12f * u, 22.6f * u)
                cubicTo(10.7f * u, 21.6f * u, 9.1f * u, 20.9f * u, 7.8f * u, 19.6f * u)
                cubicTo(4.6f * u, 16.5f * u, 3.1f * u, 11.2f * u, 3.5f * u, 5f * u)
                cubicTo(5.7f * u, 4.7f * u, 8.8f * u, 3.9f * u, 12f * u, 2.3f * u)
                close()
            }
            drawPath(shield, textColor)
        }
        // The font size is 0.4 of the badge's dp value in sp, so 34 dp gives 13.6 sp, which also
        // follows the user's font scale.
        Text(
            text = "保",
            color = bg,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
