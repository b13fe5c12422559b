/*
 * Draws two Canvas views of a top-down car whose four tires are colored by the state of matching
 * TireInfo entries. Both views use one 120 × 250 base space and the same path builders. Each
 * builder takes fx/fy mappers, so shapes are written once in base units and mapped to pixels per
 * view. TireCarOutline takes its colors from the theme and stretches the car vertically so the
 * axles land on the inset lines; its paths are kept in one file-level cache keyed by canvas size
 * and inset. TireTopView uses a uniform fit-and-center scale and fixed dark colors, and rebuilds
 * its paths on every draw. Both draw body, glass, cabin, trunk and lamps first, then tires last by
 * matching TireInfo.position against the TIRE_SLOTS keys.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

// Drawn as a top-down sedan: long axis vertical (y), width horizontal (x).

private val TireOk = Color(0xFF30D158)
private val TireBad = Color(0xFFFF5A5F)
private val TireUnknown = Color(0xFF3A3D44)

/**
 * Resolves three cases in a fixed order: no TireInfo for the slot gives TireUnknown, and warning
 * is only checked once a tire exists. Only TireTopView calls this; the outline view repeats the
 * same order with theme-dependent colors.
 */
private fun tireStateColor(tire: TireInfo?): Color = when {
    tire == null -> TireUnknown
    tire.warning -> TireBad
    else -> TireOk
}

// Base space 120 x 250
private const val TOP_W = 120f
/**
 * All coordinates below are in this space; the body spans x 12..108, symmetric about x = 60, with
 * the nose toward small y.
 */
private const val TOP_H = 250f

// Body outline from explicit cubics
private fun carBodyPath(fx: (Float) -> Float, fy: (Float) -> Float): Path = Path().apply {
    // Starts at the front-left shoulder; the first cubic bows the nose toward y 10, then the
    // outline runs down the right side, rounds both rear corners at y 243 and climbs the left side
    // back to the start.
    moveTo(fx(18f), fy(17f))
    cubicTo(fx(29f), fy(10f), fx(91f), fy(10f), fx(102f), fy(17f))
    cubicTo(fx(106.5f), fy(22f), fx(108f), fy(30f), fx(108f), fy(40f))
    lineTo(fx(108f), fy(233f))
    cubicTo(fx(108f), fy(239f), fx(105.5f), fy(243f), fx(98f), fy(243f))
    lineTo(fx(22f), fy(243f))
    cubicTo(fx(14.5f), fy(243f), fx(12f), fy(239f), fx(12f), fy(233f))
    lineTo(fx(12f), fy(40f))
    cubicTo(fx(12f), fy(30f), fx(13.5f), fy(22f), fx(18f), fy(17f))
    close()
}

/**
 * Trapezoid narrower at its front edge (x 41..79, y 61) than its back edge (x 33..87, y 88), which
 * reaches 4 units past ROOF_TOP so the cabin overlaps it.
 */
private fun windshieldPath(fx: (Float) -> Float, fy: (Float) -> Float): Path = Path().apply {
    moveTo(fx(41f), fy(61f))
    lineTo(fx(79f), fy(61f))
    lineTo(fx(87f), fy(88f))
    lineTo(fx(33f), fy(88f))
    close()
}

/**
 * Wide edge (x 38..82) faces the cabin at y 170, 6 units below ROOF_BOTTOM; the narrow edge sits
 * at y 192.
 */
private fun rearWindowPath(fx: (Float) -> Float, fy: (Float) -> Float): Path = Path().apply {
    moveTo(fx(38f), fy(170f))
    lineTo(fx(82f), fy(170f))
    lineTo(fx(75f), fy(192f))
    lineTo(fx(45f), fy(192f))
    close()
}

// Headlight wedge at the front; mirror = true draws the right-hand one, mirrored across the width
private fun headlightPath(fx: (Float) -> Float, fy: (Float) -> Float, mirror: Boolean): Path {
    // Reflects about the centre line: with TOP_W 120, x 16.5 becomes 103.5, so both lamps sit the
    // same distance from their side. y is not mirrored, so both lamps stay on the same front row.
    fun mirrored(x: Float) = if (mirror) TOP_W - x else x
    return Path().apply {
        moveTo(fx(mirrored(16.5f)), fy(31f))
        lineTo(fx(mirrored(31f)), fy(21f))
        lineTo(fx(mirrored(33.5f)), fy(26.5f))
        lineTo(fx(mirrored(19f)), fy(36.5f))
        close()
    }
}

/**
 * With the slot anchors, each tire's vertical centre is 42 + 38/2 = 61 or 170 + 19 = 189, matching
 * the axle constants, and the tires span x 10..27 and 93..110, symmetric about x 60.
 */
private const val TIRE_W = 17f
private const val TIRE_H = 38f

// Tire slot anchor positions (top-left of the wheel rect)
private val TIRE_SLOTS = mapOf(
    "左前" to floatArrayOf(10f, 42f),
    "右前" to floatArrayOf(93f, 42f),
    "左后" to floatArrayOf(10f, 170f),
    "右后" to floatArrayOf(93f, 170f),
)

private const val ROOF_LEFT = 32f
private const val ROOF_RIGHT = 88f
private const val ROOF_TOP = 84f
private const val ROOF_BOTTOM = 164f
private const val TRUNK_LEFT = 18f
private const val TRUNK_RIGHT = 102f
private const val TRUNK_TOP = 214f
private const val TRUNK_BOTTOM = 238f
/**
 * TireCarOutline pins base y 61 to the top inset line; the rear value is 61 + 128, the divisor
 * used for scaleY.
 */
private const val AXLE_FRONT_Y = 61f
private const val AXLE_REAR_Y = 189f

// Outline paths depend only on canvas size and inset; rebuilt when those change
private val carPathCache = CarPathCache()

/**
 * positionX and positionY are the same map, origin + value × scale, split only by axis; scaled
 * applies the factor alone, for widths and heights.
 */
private fun positionX(origin: Float, scale: Float, value: Float): Float = origin + value * scale
private fun positionY(origin: Float, scale: Float, value: Float): Float = origin + value * scale
private fun scaled(scale: Float, value: Float): Float = value * scale
/**
 * Averages both scales so stroke widths and corner radii stay one number when x and y scale
 * differently; with equal scales it is just value × scale.
 */
private fun strokeSize(scaleX: Float, scaleY: Float, value: Float): Float = value * (scaleX + scaleY) / 2f

/** Outline tire view: tires laid out at four slots, highlighted when a tire reports a warning. */
@Composable
fun TireCarOutline(
    tires: List<TireInfo>,
    modifier: Modifier = Modifier,
    /** Vertical inset fraction */
    topInsetFraction: () -> Float = { 0.29f },
) {
    // Theme values are read here, in composable scope, because a CompositionLocal cannot be read
    // inside the DrawScope lambda.
    val t = LocalAppColors.current
    val textPrimary = t.textPrimary
    val isDark = t.isDark
    val okColor = if (isDark) Color(0xFFB0B5BD) else Color(0xFF3A3D44)
    val badColor = if (isDark) Color(0xFFFF6B6F) else Color(0xFFE5484D)
    val unknownColor = textPrimary.copy(alpha = 0.16f)
    Canvas(modifier) {
        // At the upper bound 0.50, carH becomes 0 and the scaleY fallback below takes over.
        val insetFrac = topInsetFraction().coerceIn(0.05f, 0.50f)
        val viewW = size.width
        val viewH = size.height
        // scaleX fills the full width, so leftPad works out to zero; scaleY is fitted separately,
        // so this view stretches or squashes the car vertically.
        val scaleX = viewW / TOP_W
        val carH = viewH * (1f - insetFrac * 2f)
        // 128 equals AXLE_REAR_Y − AXLE_FRONT_Y, so the axle span fills carH. Example: viewH 400
        // and inset 0.29 give carH 168, scaleY 1.3125 and topPad 116 − 80.06 = 35.94; base y 61
        // maps to 116, and y 189 maps to 284 = 400 × 0.71. At 1 px or less, scaleX is used
        // instead.
        val scaleY = if (carH > 1f) carH / 128f else scaleX
        val topPad = viewH * insetFrac - AXLE_FRONT_Y * scaleY
        val leftPad = (viewW - TOP_W * scaleX) / 2f

        // One cache object is shared by every TireCarOutline on screen. Paths are rebuilt only
        // when width, height or clamped inset differ from the last build, because both pads and
        // both scales derive from those three values alone.
        if (carPathCache.w != viewW || carPathCache.h != viewH || carPathCache.f != insetFrac) {
            carPathCache.body = carBodyPath({ x -> positionX(leftPad, scaleX, x) }, { y -> positionY(topPad, scaleY, y) })
            carPathCache.windshield = windshieldPath({ x -> positionX(leftPad, scaleX, x) }, { y -> positionY(topPad, scaleY, y) })
            carPathCache.rearWindow = rearWindowPath({ x -> positionX(leftPad, scaleX, x) }, { y -> positionY(topPad, scaleY, y) })
            carPathCache.lampLeft = headlightPath({ x -> positionX(leftPad, scaleX, x) }, { y -> positionY(topPad, scaleY, y) }, false)
            carPathCache.lampRight = headlightPath({ x -> positionX(leftPad, scaleX, x) }, { y -> positionY(topPad, scaleY, y) }, true)
            carPathCache.w = viewW
            carPathCache.h = viewH
            carPathCache.f = insetFrac
        }
        // If the cache holds no body path, the whole frame is skipped, tires included.
        val body = carPathCache.body ?: return@Canvas

        // body: subtle fill + contour line (text-tinted)
        drawPath(body, color = textPrimary.copy(alpha = 0.05f))
        // Example stroke: scaleX 2 and scaleY 1.3125 average to 1.656, giving a width of about
        // 1.99 px.
        drawPath(
            body,
            color = textPrimary.copy(alpha = 0.22f),
            style = Stroke(width = strokeSize(scaleX, scaleY, 1.2f)),
        )

        // horizontal lines across the body
        drawLine(
            color = textPrimary.copy(alpha = 0.09f),
            start = Offset(positionX(leftPad, scaleX, 19f), positionY(topPad, scaleY, 57f)),
            end = Offset(positionX(leftPad, scaleX, 101f), positionY(topPad, scaleY, 57f)),
            strokeWidth = strokeSize(scaleX, scaleY, 1f),
        )
        // Matches the divider at y 57 near the front; both span x 19..101, inside the body sides.
        drawLine(
            color = textPrimary.copy(alpha = 0.09f),
            start = Offset(positionX(leftPad, scaleX, 19f), positionY(topPad, scaleY, 210f)),
            end = Offset(positionX(leftPad, scaleX, 101f), positionY(topPad, scaleY, 210f)),
            strokeWidth = strokeSize(scaleX, scaleY, 1f),
        )

        // windshield
        carPathCache.windshield?.let { ws -> drawPath(ws, color = textPrimary.copy(alpha = 0.07f)) }

        // cabin (translucent)
        val roofBrush = Brush.verticalGradient(
            listOf(textPrimary.copy(alpha = 0.15f), textPrimary.copy(alpha = 0.05f)),
            startY = positionY(topPad, scaleY, ROOF_TOP),
            endY = positionY(topPad, scaleY, ROOF_BOTTOM),
        )
        // Height is the difference of two mapped y values, that is (164 − 84) × scaleY = 80 ×
        // scaleY.
        drawRoundRect(
            brush = roofBrush,
            topLeft = Offset(positionX(leftPad, scaleX, ROOF_LEFT), positionY(topPad, scaleY, ROOF_TOP)),
            size = Size(scaled(scaleX, ROOF_RIGHT - ROOF_LEFT), positionY(topPad, scaleY, ROOF_BOTTOM) - positionY(topPad, scaleY, ROOF_TOP)),
            cornerRadius = CornerRadius(strokeSize(scaleX, scaleY, 14f), strokeSize(scaleX, scaleY, 14f)),
        )
        // Drawn after the gradient fill so the outline stays on top.
        drawRoundRect(
            color = textPrimary.copy(alpha = 0.18f),
            topLeft = Offset(positionX(leftPad, scaleX, ROOF_LEFT), positionY(topPad, scaleY, ROOF_TOP)),
            size = Size(scaled(scaleX, ROOF_RIGHT - ROOF_LEFT), positionY(topPad, scaleY, ROOF_BOTTOM) - positionY(topPad, scaleY, ROOF_TOP)),
            cornerRadius = CornerRadius(strokeSize(scaleX, scaleY, 14f), strokeSize(scaleX, scaleY, 14f)),
            style = Stroke(width = strokeSize(scaleX, scaleY, 0.9f)),
        )
        carPathCache.rearWindow?.let { rw -> drawPath(rw, color = textPrimary.copy(alpha = 0.07f)) }

        // trunk hint
        drawRoundRect(
            color = textPrimary.copy(alpha = 0.04f),
            topLeft = Offset(positionX(leftPad, scaleX, TRUNK_LEFT), positionY(topPad, scaleY, TRUNK_TOP)),
            size = Size(scaled(scaleX, TRUNK_RIGHT - TRUNK_LEFT), positionY(topPad, scaleY, TRUNK_BOTTOM) - positionY(topPad, scaleY, TRUNK_TOP)),
            cornerRadius = CornerRadius(strokeSize(scaleX, scaleY, 6f), strokeSize(scaleX, scaleY, 6f)),
        )
        drawRoundRect(
            color = textPrimary.copy(alpha = 0.15f),
            topLeft = Offset(positionX(leftPad, scaleX, TRUNK_LEFT), positionY(topPad, scaleY, TRUNK_TOP)),
            size = Size(scaled(scaleX, TRUNK_RIGHT - TRUNK_LEFT), positionY(topPad, scaleY, TRUNK_BOTTOM) - positionY(topPad, scaleY, TRUNK_TOP)),
            cornerRadius = CornerRadius(strokeSize(scaleX, scaleY, 6f), strokeSize(scaleX, scaleY, 6f)),
            style = Stroke(width = strokeSize(scaleX, scaleY, 0.9f)),
        )

        // headlights (warm tint, dimmer in dark theme)
        val lampColor = if (isDark) Color(0xFFFFE9A8).copy(alpha = 0.55f) else Color(0xFFFFC44D).copy(alpha = 0.7f)
        // Lamp paths come from the cache with the body; only their color is chosen per frame.
        carPathCache.lampLeft?.let { drawPath(it, color = lampColor) }
        carPathCache.lampRight?.let { drawPath(it, color = lampColor) }

        // tires (drawn last, on top of the body)
        TIRE_SLOTS.forEach { (posName, slot) ->
            val x = slot[0]
            val y = slot[1]
            // Matches on the exact position string. With duplicate positions the first entry wins,
            // and entries whose position matches no slot key are never drawn.
            val tire = tires.firstOrNull { it.position == posName }
            // `== true` turns a missing tire into false, so only a known tire with a warning gets
            // the halo.
            val warn = tire?.warning == true
            val tColor = when {
                tire == null -> unknownColor
                warn -> badColor
                else -> okColor
            }
            // The halo extends 3.5 units on each side, making it (TIRE_W + 7) × (TIRE_H + 7) = 24
            // × 45. It is drawn before the tire so the tire sits on top.
            if (warn) {
                drawRoundRect(
                    color = tColor.copy(alpha = 0.2f),
                    topLeft = Offset(positionX(leftPad, scaleX, x - 3.5f), positionY(topPad, scaleY, y - 3.5f)),
                    size = Size(scaled(scaleX, TIRE_W + 7f), scaled(scaleY, TIRE_H + 7f)),
                    cornerRadius = CornerRadius(strokeSize(scaleX, scaleY, 7f), strokeSize(scaleX, scaleY, 7f)),
                )
            }
            drawRoundRect(
                color = tColor,
                topLeft = Offset(positionX(leftPad, scaleX, x), positionY(topPad, scaleY, y)),
                size = Size(scaled(scaleX, TIRE_W), scaled(scaleY, TIRE_H)),
                cornerRadius = CornerRadius(strokeSize(scaleX, scaleY, 5f), strokeSize(scaleX, scaleY, 5f)),
            )
        }
    }
}

/** Top-down detailed car with the four tires on fixed slots, each colored by its own state. */
@Composable
fun TireTopView(tires: List<TireInfo>, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Taking the smaller ratio keeps the 120:250 proportion. Example: a 240 × 400 canvas gives
        // scale min(2, 1.6) = 1.6, leftPad (240 − 192)/2 = 24 and topPad 0.
        val scale = minOf(size.width / TOP_W, size.height / TOP_H)
        val leftPad = (size.width - TOP_W * scale) / 2f
        val topPad = (size.height - TOP_H * scale) / 2f
        // Passed as ::fx/::fy to the shared builders; every path in this view is rebuilt on each
        // draw.
        fun fx(v: Float) = positionX(leftPad, scale, v)
        fun fy(v: Float) = positionY(topPad, scale, v)

        // Fill first, then the stroke with the same path, so the edge line stays visible.
        val body = carBodyPath(::fx, ::fy)
        drawPath(body, color = Color(0xFF2A2D34))
        drawPath(body, color = Color(0xFF454A55), style = Stroke(width = scaled(scale, 1.4f)))

        // windshield & rear window (dark glass)
        drawPath(windshieldPath(::fx, ::fy), color = Color(0xFF23262C))
        drawPath(rearWindowPath(::fx, ::fy), color = Color(0xFF23262C))

        // cabin highlight
        val roof = Brush.verticalGradient(
            listOf(Color(0xFF3A4356), Color(0xFF242B3A)),
            startY = fy(ROOF_TOP),
            endY = fy(ROOF_BOTTOM),
        )
        drawRoundRect(
            brush = roof,
            topLeft = Offset(fx(ROOF_LEFT), fy(ROOF_TOP)),
            size = Size(scaled(scale, ROOF_RIGHT - ROOF_LEFT), scaled(scale, ROOF_BOTTOM - ROOF_TOP)),
            cornerRadius = CornerRadius(scaled(scale, 14f)),
        )
        drawRoundRect(
            color = Color(0xFF5A6478).copy(alpha = 0.55f),
            topLeft = Offset(fx(ROOF_LEFT), fy(ROOF_TOP)),
            size = Size(scaled(scale, ROOF_RIGHT - ROOF_LEFT), scaled(scale, ROOF_BOTTOM - ROOF_TOP)),
            cornerRadius = CornerRadius(scaled(scale, 14f)),
            style = Stroke(width = scaled(scale, 1f)),
        )

        // trunk
        drawRoundRect(
            color = Color(0xFF32363E),
            topLeft = Offset(fx(TRUNK_LEFT), fy(TRUNK_TOP)),
            size = Size(scaled(scale, TRUNK_RIGHT - TRUNK_LEFT), scaled(scale, TRUNK_BOTTOM - TRUNK_TOP)),
            cornerRadius = CornerRadius(scaled(scale, 6f)),
        )
        drawRoundRect(
            color = Color(0xFF454A55).copy(alpha = 0.8f),
            topLeft = Offset(fx(TRUNK_LEFT), fy(TRUNK_TOP)),
            size = Size(scaled(scale, TRUNK_RIGHT - TRUNK_LEFT), scaled(scale, TRUNK_BOTTOM - TRUNK_TOP)),
            cornerRadius = CornerRadius(scaled(scale, 6f)),
            style = Stroke(width = scaled(scale, 1f)),
        )

        // headlights (white)
        drawPath(headlightPath(::fx, ::fy, false), color = Color(0xFFFFF6D6).copy(alpha = 0.85f))
        drawPath(headlightPath(::fx, ::fy, true), color = Color(0xFFFFF6D6).copy(alpha = 0.85f))

        // tires
        fun drawTire(position: String, tx: Float, ty: Float) {
            val tire = tires.firstOrNull { it.position == position }
            val color = tireStateColor(tire)
            // Starts 4 units up and left and is 25 = TIRE_W + 8 wide and TIRE_H + 8 tall, so it
            // extends 4 units past each side; unlike the outline halo, every tire gets one, tinted
            // by its state.
            drawRoundRect(
                color = color.copy(alpha = 0.18f),
                topLeft = Offset(fx(tx - 4f), fy(ty - 4f)),
                size = Size(scaled(scale, 25f), scaled(scale, TIRE_H + 8f)),
                cornerRadius = CornerRadius(scaled(scale, 7f)),
            )
            drawRoundRect(
                color = color,
                topLeft = Offset(fx(tx), fy(ty)),
                size = Size(scaled(scale, TIRE_W), scaled(scale, TIRE_H)),
                cornerRadius = CornerRadius(scaled(scale, 5f)),
            )
            val grooveColor = Color(0xFF12141A).copy(alpha = 0.45f)
            // Two tread grooves sit 13 and 25 units into the 38-unit tire, each inset 3 units from
            // both sides of the 17-unit width.
            val gy = ty + 13f
            drawLine(grooveColor, Offset(fx(tx + 3f), fy(gy)), Offset(fx(tx + 14f), fy(gy)), strokeWidth = scaled(scale, 2f))
            drawLine(grooveColor, Offset(fx(tx + 3f), fy(ty + 25f)), Offset(fx(tx + 14f), fy(ty + 25f)), strokeWidth = scaled(scale, 2f))
        }
        // mapOf keeps insertion order, which fixes the drawing order; a slot with no matching
        // TireInfo still draws, in TireUnknown.
        TIRE_SLOTS.forEach { (position, slot) -> drawTire(position, slot[0], slot[1]) }
    }
}
