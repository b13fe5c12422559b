/*
 * Shows a square static map thumbnail centred on a vehicle position. The pixel size and theme
 * colours are read from composition locals. A bitmap is then rendered off the main thread inside
 * produceState, and the result is drawn as an Image. Until a bitmap exists, or if rendering
 * throws, a centred placeholder text is shown instead. Rendering restarts whenever the
 * coordinates, size, dark mode or accent colour change.
 */
package com.garvibex.app.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.map.MiniTileMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 迷你静态地图的正方形边长（dp）。 */
private val THUMB_SIDE = 96.dp

/**
 * 迷你静态地图：以车辆位置为中心渲染一张位图，并叠加车辆标记（[carMarkerIcon]）。
 */
@Composable
fun MiniMapThumb(latitude: Double, longitude: Double, modifier: Modifier = Modifier) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val density = LocalDensity.current
    // Converts the dp side to physical pixels so the rendered bitmap matches screen resolution;
    // for example, 96dp at density 2.0 gives 192px.
    val sizePx = with(density) { THUMB_SIDE.roundToPx() }

    // 渲染在 IO 线程进行，出图前先显示占位。
    val bitmap by produceState<Bitmap?>(
        initialValue = null,
        latitude, longitude, sizePx, colors.isDark, colors.accent,
    ) {
        value = withContext(Dispatchers.IO) {
            // The safe cast yields a null marker when the icon is not a BitmapDrawable, and render
            // is still called with that null.
            val marker = (carMarkerIcon(context, colors.accent.toArgb(), 22) as? BitmapDrawable)?.bitmap
            // Any exception from rendering becomes null, so a failure falls back to the
            // placeholder rather than crashing composition.
            runCatching {
                MiniTileMap.render(
                    latitude = latitude,
                    longitude = longitude,
                    sizePx = sizePx,
                    dark = colors.isDark,
                    marker = marker,
                )
            }.getOrNull()
        }
    }

    // Copies the delegated state into a local so the null check smart-casts it.
    val bmp = bitmap
    if (bmp != null) {
        // Keyed on the bitmap so the conversion runs once per rendered image, not on every
        // recomposition.
        val imageBitmap = remember(bmp) { bmp.asImageBitmap() }
        Image(
            bitmap = imageBitmap,
            contentDescription = "车辆位置地图",
            modifier = modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        // 尚未出图或渲染失败：显示占位文字。
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = "地图加载中",
                color = colors.textSecondary.copy(alpha = 0.7f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
