package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

import com.garvibex.app.journal.Medal
import com.garvibex.app.journal.MedalGlyph
import com.garvibex.app.journal.MedalTier

/**
 * Medalja se crta rucno: okrugla ploca, tanki prsten, isprekidani prsten
 * zubaca oko oboda i dekorativni vijenac. Jedino glif u sredini dolazi iz
 * glyph biblioteke.
 */
private const val DEG = 0.017453292f

// prefixes : '~' trait fin · '*' à remplir · 'o' trait W_DOT
private val MEDAL_LAYERS: Map<MedalGlyph, List<GlyphLayer>> by lazy {
    MedalGlyphSource.ALL.mapValues { (_, src) ->
        src.split('|').map { part ->
            var s = part
            var w = W_MAIN                    // trait par défaut
            // Several prefixes may stack and the last one wins, so "*~" ends as a W_FINE stroke.
            // The first other character stops the loop and the rest is parsed as path data.
            while (s.isNotEmpty()) {
                when (s[0]) {
                    '*' -> { w = 0f; s = s.substring(1) }
                    'o' -> { w = W_DOT; s = s.substring(1) }
                    '~' -> { w = W_FINE; s = s.substring(1) }
                    else -> break
                }
            }
            // An empty part yields an empty path stroked at W_MAIN, so nothing is drawn for it.
            GlyphLayer(PathParser().parsePathString(s).toPath(), w)
        }
    }
}

private const val W_MAIN = 1.65f
private const val W_DOT = 1.75f
private const val W_FINE = 1.05f
private const val GRID = 24f       // grille des glyphes

// list vijenca: badem s vrhom prema gore, središte u (0,0)
private val WREATH_LEAF: Path by lazy {
    Path().apply {
        moveTo(0f, -4.6f)
        cubicTo(1.75f, -2.9f, 1.75f, -0.7f, 0f, 1.1f)
        cubicTo(-1.75f, -0.7f, -1.75f, -2.9f, 0f, -4.6f)
        close()
    }
}

/** Rend un glyphe de la grille 24, mis à l'échelle de la plus petite dimension. */
fun DrawScope.drawGlyph(glyph: MedalGlyph, color: Color) {
    // Scaling is anchored at the top-left, so on a non-square area the glyph sits at the left or
    // top rather than centred.
    val s = size.minDimension / GRID
    val d = drawContext
    val saved = d.size
    d.canvas.save()
    try {
        d.transform.scale(s, s, Offset.Zero)   // grille 24 → pixels
        drawGlyphRaw(glyph, color)
    } finally {
        d.canvas.restore()
        d.size = saved
    }
}

/** Dessine les couches du glyphe : largeur 0 = remplissage, sinon trait. */
private fun DrawScope.drawGlyphRaw(glyph: MedalGlyph, color: Color) {
    // A glyph with no entry in the map draws nothing.
    MEDAL_LAYERS[glyph]?.forEach { l ->
        if (l.width <= 0f) drawPath(l.path, color)
        else drawPath(l.path, color,
            style = Stroke(l.width, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** Paleta jednog stupnja medalje; locked daje nijansu matiranog kamena. */
fun medalPalette(tier: MedalTier, dark: Boolean): MedalPalette {
    val core = when (tier) {                 // osnovni ton metala
        MedalTier.BRONZE -> Color(0xFFF6D6AC)
        MedalTier.SILVER -> Color(0xFFFBFDFF)
        MedalTier.GOLD -> Color(0xFFFFF1C2)
        MedalTier.PLATINUM -> Color(0xFFEFF3FF)
    }
    val deep = when (tier) {                 // reljefna sjena
        MedalTier.BRONZE -> Color(0xFFC98A50)
        MedalTier.SILVER -> Color(0xFFC7CDD3)
        MedalTier.GOLD -> Color(0xFFE5C068)
        MedalTier.PLATINUM -> Color(0xFFC3CDEE)
    }
    val line = when (tier) {                 // linije gravure
        MedalTier.BRONZE -> Color(0xFFA2642E)
        MedalTier.SILVER -> Color(0xFF9AA2AA)
        MedalTier.GOLD -> Color(0xFFC1933A)
        MedalTier.PLATINUM -> Color(0xFF8F9CD3)
    }
    val engrave = when (tier) {              // boja glifa
        MedalTier.BRONZE -> Color(0xFF6B3D15)
        MedalTier.SILVER -> Color(0xFF3F464D)
        MedalTier.GOLD -> Color(0xFF6B4E12)
        MedalTier.PLATINUM -> Color(0xFF414B7D)
    }
    if (!dark) return MedalPalette(             // svijetla tema: sjajni svijetli metal
        plate = Color(0xFFFFFDF8),
        plateEdge = core,
        plateDeep = deep,
        ring = deep,
        teeth = line.copy(alpha = 0.34f),
        leaf = line,
        ink = engrave,
    )
    // t is the fraction moved toward black, so 0.86 keeps 14% of the colour.
    fun shade(c: Color, t: Float) = lerp(c, Color.Black, t)   // cijela ljestvica gašena
    return MedalPalette(                                       // tamna kao zatamnjeni brušeni kamen
        plate = shade(core, 0.86f),
        plateEdge = shade(deep, 0.80f),
        plateDeep = shade(line, 0.90f),
        ring = deep.copy(alpha = 0.45f),
        teeth = core.copy(alpha = 0.20f),
        leaf = deep.copy(alpha = 0.90f),
        ink = core,
    )
}

/** Matirani kamen: gravira se vidi, boja nema za čim zasjati. */
fun lockedMedalPalette(dark: Boolean): MedalPalette = if (!dark) MedalPalette(
    plate = Color(0xFFFDFCF9),
    plateEdge = Color(0xFFF1EEE8),
    plateDeep = Color(0xFFE7E3DA),
    ring = Color(0xFFD3CEC4),
    teeth = Color(0xFFC9C3B8).copy(alpha = 0.6f),
    leaf = Color(0xFFC8C2B7),
    ink = Color(0xFFADA79C),
) else MedalPalette(
    plate = Color(0xFF232220),
    plateEdge = Color(0xFF1B1A17),
    plateDeep = Color(0xFF141311),
    ring = Color(0xFF3A3833),
    teeth = Color(0xFF4A4740),
    leaf = Color(0xFF474440),
    ink = Color(0xFF6E6A62),
)

/**
 * Ploca medalje: tijelo (radijalni gradijent — volumen), tanki prsten,
 * sitni zupci po obodu i vijenac. [detailed] skida teret na malim
 * veličinama gdje sve to ionako nije vidljivo.
 */
fun DrawScope.drawMedalPlate(pal: MedalPalette, detailed: Boolean = true) {
    // Everything below is drawn in a 48-unit frame. The body circle has radius 22 around (24,24),
    // so its 1-unit rim reaches 22.5 and stays inside the frame.
    val s = size.minDimension / 48f
    val d = drawContext
    val saved = d.size
    d.canvas.save()
    try {
        d.transform.scale(s, s, Offset.Zero)   // ploča u okviru 48
        drawCircle(  // tijelo: svjetlo gore lijevo, sjena dolje desno
            Brush.radialGradient(
                listOf(pal.plate, pal.plateEdge, pal.plateDeep),
                center = Offset(17.3f, 13.4f), radius = 44f),
            22f, Offset(24f, 24f),
        )
        drawCircle(pal.ring, 22f, Offset(24f, 24f), style = Stroke(1f))        // rub
        if (detailed) {
            // Dashes are 1 on and 2.3 off along a circumference of about 127.5, which gives
            // roughly 38 teeth.
            drawCircle(pal.teeth, 20.3f, Offset(24f, 24f),                     // zupci
                style = Stroke(1.4f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 2.3f))))
            drawWreath(pal.leaf)
        }
    } finally {
        d.canvas.restore()
        // canvas.restore() only undoes the matrix. The draw context size is put back separately,
        // so later draws in the same scope see the original size.
        d.size = saved
    }
}

private fun DrawScope.drawWreath(leaf: Color) {
    for (signFactor in intArrayOf(-1, 1))
    {
        val sides = signFactor
        for (i in 0 until 4)
        {
            // Leaves sit at 36°, 53.5°, 71° and 88.5° from the top, on radius 14.4, mirrored left
            // and right by sides. For i = 0 on the right this is x ≈ 32.46, y ≈ 12.35.
            val angle = 36f + 17.5f * i
            val x = 24f + sides * 14.4f * sin(angle * DEG)
            val y = 24f - 14.4f * cos(angle * DEG)
            val rotation = sides * (angle - 30f)
            // Leaves grow along the branch, from 0.98 at the top to 1.19 at the last.
            val scale = 0.98f + 0.07f * i
            val d = drawContext
            val saved = d.size
            d.canvas.save()
            try {
                d.transform.translate(x, y)
                d.transform.rotate(rotation, Offset.Zero)
                d.transform.scale(scale, scale, Offset.Zero)
                drawPath(WREATH_LEAF, leaf)
            } finally {
                d.canvas.restore()
                d.size = saved
            }
        }
        // dopoljan luk
        drawArc(leaf.copy(alpha = 0.72f),
            startAngle = if (sides < 0) -124f else -56f,
            sweepAngle = if (sides < 0) -60f else 60f,
            useCenter = false, topLeft = Offset(11.8f, 11.8f),
            size = Size(24.4f, 24.4f),
            style = Stroke(0.85f, cap = StrokeCap.Round))
    }
}

/** Glif u središtu ploče; [factor] skalira 24-grid glifa unutar okvira 48. */
fun DrawScope.drawMedalGlyph(glyph: MedalGlyph, color: Color, factor: Float) {
    val base = size.minDimension / 48f
    // Centres the 24-grid glyph in the 48 frame. Scaled by factor it spans 24·factor units, so the
    // offset is 24 − 12·factor: 0.88 gives a 21.12 span at offset 13.44, and 1.12 gives 26.88 at
    // 10.56. The offset is in pixels because translate runs before scale.
    val s = base * factor; val off = base * (24f - factor * 12f)
    val d = drawContext
    val saved = d.size
    d.canvas.save()
    try {
        d.transform.translate(off, off)
        d.transform.scale(s, s, Offset.Zero)
        drawGlyphRaw(glyph, color)
    } finally {
        d.canvas.restore()
        d.size = saved
    }
}

/** Medalja s ploče. Biblioteka glifova samo stoji u sredini.
    Locked = matirani kamen istog oblika. */
@Composable
fun MedalBadge(
    medal: Medal,
    earned: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
) {
    val pal = if (earned)
        medalPalette(medal.tier, LocalAppColors.current.isDark)
    else
        lockedMedalPalette(LocalAppColors.current.isDark)
    // Below 34 dp the teeth and wreath are dropped and the glyph is enlarged to 1.12 to fill the
    // plate.
    val detailed = size >= 34.dp
    Canvas(modifier.size(size)) {
        drawMedalPlate(pal, detailed)
        drawMedalGlyph(medal.glyph, pal.ink, if (detailed) 0.88f else 1.12f)
    }
}
