/*
 * Shows a small osmdroid map of the car's position inside Compose, with a column of round buttons
 * and a tile attribution label on top. FindCarMap builds one MapView through AndroidView and keeps
 * it in a state holder. Filling the holder triggers a recomposition that restarts the effects
 * keyed on the map; they build the car marker, then keep its icon, drag mode and position in step
 * with the parameters. carMarkerIcon renders the marker into a bitmap. ensureMapConfig runs before
 * the MapView is constructed so the global osmdroid settings are in place, and disposal pauses and
 * detaches the view.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.garvibex.app.R
import com.garvibex.app.map.AmapTileSource
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** 夜间色调：按亮度反相并提亮的灰度矩阵，深色模式且非卫星图时叠加到瓦片上。 */
val nightTint = ColorMatrixColorFilter(
    ColorMatrix(
        floatArrayOf(
            -0.34080002f, -1.1439999f, -0.1152f, 0f, 408f,
            -0.34080002f, -1.1439999f, -0.1152f, 0f, 408f,
            -0.34080002f, -1.1439999f, -0.1152f, 0f, 408f,
            0f, 0f, 0f, 1f, 0f,
        ),
    ),
)

/**
 * 找车小地图：osmdroid 加载高德瓦片，显示车辆标记，并提供缩放、图层切换与回到车辆按钮。
 *
 * 车辆移出当前视野时才平移地图；[recenterKey] 变化时动画回到车辆位置。
 */
@Composable
fun FindCarMap(
    latitude: Double,
    longitude: Double,
    recenterKey: Any,
    /** 校准模式：true 时车标放大并可拖拽，拖动结束回调 [onDragEnd]。 */
    calibrating: Boolean = false,
    onDragEnd: (Double, Double) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    val ctx = LocalContext.current
    // Filled inside the factory; because it is state, the write recomposes and the effects keyed
    // on mv restart with a non-null map.
    val mapHolder = remember { mutableStateOf<MapView?>(null) }
    // 卫星/标准图切换（仅视图状态）
    val useSatellite = remember { mutableStateOf(false) }
    // 持有车标引用，以便切换校准态后同步 isDraggable 并刷新图标。
    val carMarkerRef = remember { mutableStateOf<Marker?>(null) }
    // 拖拽结束回调走 remember 引用，避免改闭包后重插覆盖物
    val dragEnd = rememberUpdatedState(onDragEnd)

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { context ->
                ensureMapConfig(context)
                MapView(context).apply {
                    // The tag records the active tile source name so update can tell whether a
                    // swap is needed without reloading tiles on every recomposition.
                    setTileSource(AmapTileSource.road)
                    setTag(AmapTileSource.road.name())
                    setMultiTouchControls(true)
                    setTilesScaledToDpi(true)
                    setUseDataConnection(true)
                    // The initial zoom of 17 lies inside this 12 to 18 range, as does the zoom of
                    // 17 used by recentering.
                    setMinZoomLevel(12.0)
                    setMaxZoomLevel(18.0)
                    zoomController.setVisibility(
                        CustomZoomButtonsController.Visibility.NEVER,
                    )
                    overlayManager.tilesOverlay.loadingBackgroundColor = colors.panelBg.toArgb()
                    setBackgroundColor(colors.panelBg.toArgb())
                    // Posted so zoom and center are applied once the view is attached and
                    // measured, rather than at construction.
                    post {
                        controller.setZoom(17.0)
                        controller.setCenter(GeoPoint(latitude, longitude))
                    }
                    // Started here and paired with onPause and onDetach in the DisposableEffect
                    // below.
                    onResume()
                    mapHolder.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { mapView ->
                mapView.setBackgroundColor(colors.panelBg.toArgb())
                mapView.overlayManager.tilesOverlay.loadingBackgroundColor = colors.panelBg.toArgb()
                // 深色模式且为标准图时叠加夜间色调，卫星图不着色。
                val wantSatellite = useSatellite.value
                val targetStyle = if (wantSatellite) AmapTileSource.satellite else AmapTileSource.road
                if (mapView.getTag() != targetStyle.name()) {
                    // Runs only when the tag differs, for example when the layer button flips
                    // useSatellite from false to true.
                    mapView.setTileSource(targetStyle)
                    mapView.setTag(targetStyle.name())
                }
                mapView.overlayManager.tilesOverlay.setColorFilter(
                    if (colors.isDark && !wantSatellite) nightTint else null,
                )
            },
        )

        // 车位置标记：主题色或地图实例变化时重建覆盖物。
        val mv = mapHolder.value
        // Read from state so the effects keyed on carMarker rerun after the rebuild below stores a
        // new marker.
        val carMarker = carMarkerRef.value
        // Removes every Marker overlay before adding one, so repeated runs for a new accent or map
        // instance leave a single car marker from this code.
        LaunchedEffect(colors.accent, mv) {
            val map = mapHolder.value ?: return@LaunchedEffect
            // 整层重建（引用同步到 carMarkerRef）
            map.overlays.removeAll { it is Marker }
            val m = Marker(map).apply {
                position = GeoPoint(latitude, longitude)
                // Always drawn at the default 36 dp here; the calibration effect reruns on the new
                // marker and applies 44 dp when calibrating.
                icon = carMarkerIcon(ctx, colors.accent.toArgb())
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                // Returning true consumes the tap so no info window opens.
                setOnMarkerClickListener { _, _ -> true } // 不弹默认气泡
                setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                    override fun onMarkerDrag(marker: Marker) = Unit
                    override fun onMarkerDragStart(marker: Marker) = Unit
                    override fun onMarkerDragEnd(marker: Marker) {
                        // Reads the latest onDragEnd through the updated state, so a new lambda
                        // from the caller needs no marker rebuild.
                        dragEnd.value(marker.position.latitude, marker.position.longitude)
                    }
                })
            }
            map.overlays.add(m)
            carMarkerRef.value = m
            map.invalidate()
        }
        LaunchedEffect(calibrating, colors.accent, carMarker) {
            val m = carMarkerRef.value ?: return@LaunchedEffect
            m.isDraggable = calibrating
            // For example, at density 3 calibrating yields a 132 px icon instead of 108 px.
            m.icon = carMarkerIcon(ctx, colors.accent.toArgb(), if (calibrating) 44 else 36)
            mapHolder.value?.invalidate()
        }
        LaunchedEffect(latitude, longitude, carMarker) {
            val m = carMarkerRef.value ?: return@LaunchedEffect
            val newPos = GeoPoint(latitude, longitude)
            // Skips the redraw when nothing moved, as on the run right after a rebuild, where the
            // marker was already placed at these coordinates.
            if (m.position.latitude == latitude && m.position.longitude == longitude) return@LaunchedEffect
            m.position = newPos
            mapHolder.value?.invalidate()
        }
        // recenterKey 变化时动画回到车辆位置
        LaunchedEffect(recenterKey, mv) {
            val map = mapHolder.value ?: return@LaunchedEffect
            // Also runs when mv first becomes non-null, animating to zoom 17 over 450 ms.
            map.post { map.controller.animateTo(GeoPoint(latitude, longitude), 17.0, 450L) }
        }
        // 车位置更新：仅当车移出当前视野才平移；车可见时只移车标，不动视角。
        LaunchedEffect(latitude, longitude, mv) {
            val map = mapHolder.value ?: return@LaunchedEffect
            val p = GeoPoint(latitude, longitude)
            // boundingBox can fail before layout; that case counts as visible, so the map does not
            // pan.
            val inView = runCatching { map.boundingBox.contains(p) }.getOrDefault(true)
            // animateTo without a zoom keeps the user's current zoom level.
            if (!inView) map.post { map.controller.animateTo(p) }
        }

        MapControls(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 10.dp),
            isSatellite = useSatellite.value,
            onZoomIn = { mapHolder.value?.controller?.zoomIn() },
            onZoomOut = { mapHolder.value?.controller?.zoomOut() },
            onToggleLayer = { useSatellite.value = !useSatellite.value },
            onRecenter = { mapHolder.value?.controller?.animateTo(GeoPoint(latitude, longitude), 17.0, 450L) },
        )

        Text(
            text = "© 高德地图",
            color = colors.textSecondary.copy(alpha = 0.7f),
            fontSize = 10.sp,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 5.dp),
        )
    }

    // Keyed on Unit, so it is set up once and tears the map down when FindCarMap leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            mapHolder.value?.onPause()
            mapHolder.value?.onDetach()
            mapHolder.value = null
        }
    }
}

@Composable
private fun MapControls(
    modifier: Modifier = Modifier,
    isSatellite: Boolean,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onToggleLayer: () -> Unit,
    onRecenter: () -> Unit,
) {
    val colors = LocalAppColors.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MapRoundButton(Icons.Filled.Add, "放大", onZoomIn)
        MapRoundButton(Icons.Filled.Remove, "缩小", onZoomOut)
        // The description names the action the tap will perform, and selected tints the background
        // while satellite tiles are shown.
        MapRoundButton(
            Icons.Filled.Layers,
            if (isSatellite) "切回路网" else "切换到卫星图",
            onToggleLayer,
            selected = isSatellite,
        )
        MapRoundButton(Icons.Filled.MyLocation, "回到车辆", onRecenter)
    }
}

@Composable
private fun MapRoundButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    selected: Boolean = false,
) {
    val colors = LocalAppColors.current
    // A 34 dp circle uses accent at 22% alpha when selected and panelBg at 94% alpha otherwise.
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(if (selected) colors.accent.copy(alpha = 0.22f) else colors.panelBg.copy(alpha = 0.94f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = colors.accent,
            modifier = Modifier.size(17.dp),
        )
    }
}

/** 车标：accent 实心圆 + 白边，中间叠白色车辆图标，渲染为固定像素位图。 */
fun carMarkerIcon(context: Context, accent: Int, sizeDp: Int = 36): Drawable {
    val density = context.resources.displayMetrics.density
    // For example, 36 dp at density 3 gives 108 px.
    val px = (sizeDp * density).toInt()
    // 底：accent 实心圆 + 白边
    val bg = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(accent)
        // At 36 dp and density 3 the stroke is 0.07 × 36 × 3 = 7.56, truncated to 7 px;
        // coerceAtLeast applies before truncation, so the result stays at least 1 px.
        setStroke((0.07f * sizeDp * density).coerceAtLeast(1f).toInt(), 0xFFFFFFFF.toInt())
    }
    // 中心：白色车辆图标按尺寸 28% 内缩叠在圆上。
    val car = ContextCompat.getDrawable(context, R.drawable.ic_nav_car)?.mutate()?.apply {
        setTint(0xFFFFFFFF.toInt())
    }
    // If the car drawable cannot be loaded, the icon is only the outlined circle.
    val layers = if (car != null) {
        // At 36 dp and density 3 the inset is 30 px per side, leaving a 48 px car inside the 108
        // px circle.
        val insetPx = (sizeDp * 0.28f * density).toInt()
        arrayOf(bg, InsetDrawable(car, insetPx, insetPx, insetPx, insetPx))
    } else arrayOf(bg)
    val resultLayer = LayerDrawable(layers)
    // 固定像素尺寸，精确居中 → anchor CENTER 即落在车位上
    val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    resultLayer.setBounds(0, 0, px, px)
    resultLayer.draw(canvas)
    return BitmapDrawable(context.resources, bitmap)
}

// osmdroid 全局配置只需设置一次
private var configReady = false

/**
 * Only the first call takes effect; later calls with another context return at once. Tiles are
 * cached under filesDir/osmdroid/tiles, and the package name is sent as the user agent.
 */
fun ensureMapConfig(context: Context) {
    if (configReady) return
    Configuration.getInstance().apply {
        // 请求 UA 使用应用包名
        userAgentValue = context.packageName
        val basePath = File(context.filesDir, "osmdroid")
        osmdroidBasePath = basePath
        osmdroidTileCache = File(basePath, "tiles")
    }
    configReady = true
}
