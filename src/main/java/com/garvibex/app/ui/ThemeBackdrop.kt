package com.garvibex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas as ComposeCanvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Default height of the season scene drawn by [ThemeBackdrop].
 */
val SCENE_HEIGHT: Dp = 508.dp

// Keeps the scene fully opaque at the top and fades it out towards the
// bottom when drawn with BlendMode.DstIn.
private val SCENE_FADE_BRUSH: Brush = Brush.verticalGradient(
    0.00f to Color.White,
    0.30f to Color.White,
    0.52f to Color.White.copy(alpha = 0.60f),
    0.74f to Color.White.copy(alpha = 0.22f),
    0.90f to Color.White.copy(alpha = 0.06f),
    1.00f to Color.Transparent,
)

/**
 * One continuous season scene, faded out towards the bottom and into
 * whatever sits behind it. Draws nothing for themes without a scene.
 */
@Composable
fun ThemeBackdrop(
    theme: SeasonTheme,
    dark: Boolean,
    animate: Boolean,
    modifier: Modifier = Modifier,
    height: Dp = SCENE_HEIGHT,
    veilBrush: Brush? = null,
) {
    if (theme.scene == SceneKind.NONE) return

    // phase is read inside the draw lambda, so each animated frame causes only a redraw, not a
    // recomposition.
    val phase by rememberScenePhase(theme, animate)
    val palette = remember(theme) { theme.palette() }
    val scene = theme.scene
    val density = LocalDensity.current

    // Scenes that do not move are rasterized once off the main thread and
    // then drawn as a plain bitmap.
    val bake = remember(theme, dark, veilBrush) { SceneBake() }
    // Only a still scene is baked: a static theme, or an animated one with animation turned off.
    val bakeable = !(theme.animated && animate)
    var measured by remember { mutableStateOf(IntSize.Zero) }
    var bakedImage by remember(theme, dark, veilBrush) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(bakeable, measured, bake) {
        // After a failed bake this bake object stays failed. The scene is then painted live until
        // theme, dark or veilBrush change and a new bake object is made.
        if (!bakeable || bake.failed) return@LaunchedEffect
        val w = measured.width
        val h = measured.height
        if (w <= 0 || h <= 0) return@LaunchedEffect
        // The phase is read once here. A change of phase alone does not re-run this effect, since
        // phase is not one of its keys.
        val frozen = phase
        if (bake.matches(w, h, frozen)) {
            // The identity check skips a state write, and so a redraw, when this bitmap is already
            // shown.
            if (bakedImage !== bake.image) bakedImage = bake.image
            return@LaunchedEffect
        }
        val img = runCatching {
            withContext(Dispatchers.Default) {
                // These are the same three steps as the live path below, in the same order, so a
                // baked frame looks the same as a live one. The veil goes before the fade so the
                // fade thins it too.
                renderSceneBitmap(w, h, density) {
                    paintScene(scene, frozen, palette)
                    veilBrush?.let { drawRect(it) }
                    drawRect(SCENE_FADE_BRUSH, blendMode = BlendMode.DstIn)
                }
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (img == null) {
            bake.failed = true
            return@LaunchedEffect
        }
        // Size and phase are stored with the image so bake.matches can be checked against them on
        // the next run.
        bake.image = img
        bake.width = w
        bake.height = h
        bake.phase = frozen
        bakedImage = img
    }

    Spacer(
        modifier
            .fillMaxWidth()
            .height(height)
            .onSizeChanged { if (it != measured) measured = it }
            .drawWithCache {
                // These are allocated once per size in drawWithCache rather than on every frame.
                val layerPaint = Paint()
                val bounds = Rect(0f, 0f, size.width, size.height)
                onDrawBehind {
                    // The baked bitmap is used only while it matches the
                    // current size; otherwise the scene is painted live.
                    val image = bakedImage
                    // A bitmap baked for an old size is ignored until a new bake lands. So is one
                    // left over once animation has started.
                    if (image != null && bakeable &&
                        image.width == size.width.roundToInt() &&
                        image.height == size.height.roundToInt()
                    ) {
                        drawImage(image, dstSize = IntSize(image.width, image.height))
                    } else drawIntoCanvas { canvas ->
                        canvas.saveLayer(bounds, layerPaint)
                        paintScene(scene, phase, palette)
                        veilBrush?.let { drawRect(it) }
                        drawRect(SCENE_FADE_BRUSH, blendMode = BlendMode.DstIn)
                        canvas.restore()
                    }
                }
            },
    )
}

/**
 * The user's own photograph as the backdrop, with a veil over it so that
 * content on top stays readable. Draws nothing when disabled or when there
 * is no image.
 */
@Composable
fun CustomWallpaperLayer(
    runtime: AppRuntime,
    dark: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    if (!enabled) return
    val kind =
        if (dark) CustomBackdropKind.WALLPAPER_NIGHT else CustomBackdropKind.WALLPAPER_DAY
    val backdrop = runtime.customBackdrop.value
    val version = backdrop.versionOf(kind)
    val revision = backdrop.revision
    // Seeded from the cache so that a cached image shows on the first frame.
    var bitmap by remember(version, kind, revision) {
        mutableStateOf(runtime.cachedCustomBackdrop(kind)?.asImageBitmap())
    }
    LaunchedEffect(version, kind, backdrop.revision) {
        // A version of 0 means there is no image of this kind, so any cached seed is cleared too.
        if (version == 0L) {
            bitmap = null
            return@LaunchedEffect
        }
        // A null result clears the photo, and then nothing is drawn.
        bitmap = runtime.customBackdrop(kind)?.asImageBitmap()
    }
    val photo = bitmap ?: return
    Box(modifier.fillMaxSize()) {
        Image(
            bitmap = photo,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A vertical veil, lighter at the top than at the bottom.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.00f to (if (dark) Color.Black else Color.White)
                        .copy(alpha = if (dark) .42f else .30f),
                    0.45f to (if (dark) Color.Black else Color.White)
                        .copy(alpha = if (dark) .54f else .44f),
                    1.00f to (if (dark) Color.Black else Color.White)
                        .copy(alpha = if (dark) .66f else .60f),
                ),
            ),
        )
    }
}

/**
 * A still swatch of a theme: its gradient and its scene frozen at
 * [STATIC_PHASE].
 */
@Composable
fun ThemeSwatch(
    theme: SeasonTheme,
    dark: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = remember(theme) { theme.palette() }
    // Keyed on the theme's id rather than on the theme itself.
    val brush = remember(theme.id, dark) {
        Brush.verticalGradient(theme.gradient(dark))
    }
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(brush)) {
        if (theme.scene != SceneKind.NONE) {
            Canvas(Modifier.fillMaxSize()) {
                paintScene(theme.scene, STATIC_PHASE, palette)
            }
        }
    }
}

private const val SCENE_CYCLE_MS = 24_000f
private const val SCENE_FRAME_INTERVAL_NS = 0L
/**
 * This phase is used for non-animated themes and swatches, and as the starting phase of animated
 * ones.
 */
private const val STATIC_PHASE = 0.08f

/**
 * Advances [current] by [deltaNanos] along the scene's 24 s loop.
 */
fun advanceScenePhase(current: Float, deltaNanos: Long): Float =
    advanceLoopPhase(current, deltaNanos, 24_000)

// Static themes keep a fixed phase; animated ones advance it on every frame
// while [animate] is true.
@Composable
private fun rememberScenePhase(theme: SeasonTheme, animate: Boolean): State<Float> {
    if (!theme.animated) return remember { mutableStateOf(STATIC_PHASE) }
    val phase = remember { mutableFloatStateOf(STATIC_PHASE) }
    // Turning animate off cancels the loop and leaves the phase where it stopped. Turning it on
    // starts a fresh loop from that phase.
    LaunchedEffect(animate) {
        if (!animate) return@LaunchedEffect
        // Zero means no frame has been seen yet. The first frame only records its time, since now
        // - 0 would advance the phase by the whole frame clock.
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                if (last == 0L) last = now
                else {
                    phase.floatValue = advanceScenePhase(phase.floatValue, now - last)
                    last = now
                }
            }
        }
    }
    return phase
}

/**
 * Rasterizes [draw] into a new bitmap of [width] x [height] pixels.
 */
private fun renderSceneBitmap(
    width: Int,
    height: Int,
    density: Density,
    draw: DrawScope.() -> Unit,
): ImageBitmap {
    val image = ImageBitmap(width, height)
    val canvas = ComposeCanvas(image)
    // This draw scope is not tied to any layout node, so it can run on Dispatchers.Default.
    val drawScope = CanvasDrawScope()
    // This is fixed to left-to-right, whatever the screen's layout direction is.
    val layoutDirection = LayoutDirection.Ltr
    val size = Size(width.toFloat(), height.toFloat())
    val params = drawScope.drawContext
    val oldDensity = params.density
    val oldLayoutDirection = params.layoutDirection
    val oldCanvas = params.canvas
    val oldSize = params.size
    params.density = density
    params.layoutDirection = layoutDirection
    params.canvas = canvas
    params.size = size
    canvas.save()
    drawScope.draw()
    canvas.restore()
    params.density = oldDensity
    params.layoutDirection = oldLayoutDirection
    params.canvas = oldCanvas
    params.size = oldSize
    return image
}
