/*
 * Builds a square bitmap centred on a coordinate from Web Mercator road tiles at a fixed zoom.
 * render asks tileRange which tile columns and rows cover the viewport and where its top-left
 * corner falls in world pixels. It then calls load for each tile and draws the tile at its offset
 * from that corner. load downloads tiles with a blocking OkHttp call and keeps them in an
 * access-ordered cache shared by all calls, which it locks around each read and write.
 */
package com.garvibex.app.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import okhttp3.OkHttpClient
import okhttp3.Request
import org.osmdroid.util.MapTileIndex
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * 小地图：按需下载道路瓦片，拼成以给定坐标为中心的方形 Bitmap。
 */
object MiniTileMap {

    const val ZOOM = 17

    const val TILE = 256
    private const val CACHE_TILES = 32

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    // 按访问顺序的 LRU，最多保留 CACHE_TILES 张瓦片
    private val cache = object : LinkedHashMap<String, Bitmap>(CACHE_TILES, 0.75f, true) {
        // Because the map is built in access order, a read also counts as use, so the least
        // recently read tile is evicted when a 33rd tile is added.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Bitmap>?) = size > CACHE_TILES
    }

    data class TileRange(
        val zoom: Int,
        val minCol: Int, val maxCol: Int,
        val minRow: Int, val maxRow: Int,
        val originX: Double, val originY: Double,
    ) {
        /**
         * Bounds are inclusive, so minCol 3 and maxCol 4 give 2 columns.
         */
        val cols: Int get() = maxCol - minCol + 1
        val rows: Int get() = maxRow - minRow + 1
        val tileCount: Int get() = cols * rows
    }

    /**
     * 求完全覆盖 [sizePx] 方视口所需的瓦片范围，以及视口左上角对应的世界像素。
     */
    fun tileRange(latitude: Double, longitude: Double, zoom: Int, sizePx: Int): TileRange {
        // Tiles per axis: at zoom 17 this is 131072, so the world is 131072 × 256 pixels wide.
        val n = 1 shl zoom
        // Latitude is clamped to ±85° so that tan and 1/cos stay finite. At latitude 0 the log
        // term is ln(1) = 0, so y is half the world height.
        val lat2py = (1 - ln(tan(Math.toRadians(latitude.coerceIn(-85.0, 85.0))) +
            1 / cos(Math.toRadians(latitude.coerceIn(-85.0, 85.0)))) / PI) / 2 * n * TILE
        // Longitude 0 maps to half the world width, and −180 maps to 0.
        val lon2px = (longitude + 180) / 360 * n * TILE

        // 视口左上角 = 中心点世界像素减去半个视口
        val ox = lon2px - sizePx / 2.0
        val oy = lat2py - sizePx / 2.0

        val minCol = floor(ox / TILE).toInt()
        // The 1e-6 stops a viewport that ends exactly on a tile edge from pulling in the next
        // tile. With ox = 0 and sizePx = 256, the result is floor(255.999…/256) = 0, so only one
        // column is used.
        val maxCol = floor((ox + sizePx - 1e-6) / TILE).toInt()
        val minRow = floor(oy / TILE).toInt()
        val maxRow = floor((oy + sizePx - 1e-6) / TILE).toInt()
        return TileRange(zoom, minCol, maxCol, minRow, maxRow, ox, oy)
    }

    /**
     * 拼好画在新位图上，[marker] 画在正中。`null` = 瓦片一片都没下下来。
     */
    fun render(
        latitude: Double,
        longitude: Double,
        sizePx: Int,
        dark: Boolean,
        marker: Bitmap?,
    ): Bitmap? {
        if (sizePx <= 0) return null

        val range = tileRange(latitude, longitude, ZOOM, sizePx)
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        if (dark) {
            // The filter is applied only to tiles. The marker is drawn later with no paint, so it
            // keeps its colours.
            paint.colorFilter = nightFilter()
        }

        var painted = 0

        for (ty in range.minRow..range.maxRow) {
            for (tx in range.minCol..range.maxCol) {
                val tile = load(tx, ty) ?: continue
                // The tile's world-pixel position minus the viewport origin gives its place on the
                // canvas. Negative offsets clip the parts that fall outside.
                canvas.drawBitmap(tile, (tx * TILE - range.originX).toFloat(), (ty * TILE - range.originY).toFloat(), paint)
                painted++
            }
        }

        // Returning null when every load failed lets callers tell a blank map apart from a
        // rendered one.
        if (painted == 0) return null
        if (marker != null) {
            canvas.drawBitmap(marker, (sizePx - marker.width) / 2f, (sizePx - marker.height) / 2f, null)
        }
        return out
    }

    /** 命中缓存返回缓存；下载失败或越界返回 null */
    private fun load(x: Int, y: Int): Bitmap? {
        // Indices outside 0 until 2^17 lie off the world and are skipped, which leaves those
        // pixels transparent.
        if (x !in 0 until (1 shl ZOOM) || y !in 0 until (1 shl ZOOM)) return null

        val key = "$ZOOM/$x/$y"
        // The lock is held only for the lookup, not for the download, so a slow fetch does not
        // block other cache reads.
        synchronized(cache) { cache[key] }?.let { return it }

        // runCatching turns network exceptions, and a null URL hitting !!, into null.
        val tile = runCatching {
            val url = AmapTileSource.road.getTileURLString(MapTileIndex.getTileIndex(ZOOM, x, y))
            // A non-successful response or a missing body returns null from load directly. Nothing
            // is cached, so the tile is requested again on the next render.
            client.newCall(Request.Builder().url(url!!).build()).execute().use { response ->
                if (!response.isSuccessful) return null
                val bytes = response.body?.bytes() ?: return null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()

        return tile?.also {
            synchronized(cache) { cache[key] = it }
        }
    }

    // 夜间模式：取亮度后反相并提亮
    private fun nightFilter(): ColorMatrixColorFilter =
        ColorMatrixColorFilter(
            ColorMatrix(
                floatArrayOf(
                    -0.34080002f, -1.1439999f, -0.1152f, 0f, 408f,
                    -0.34080002f, -1.1439999f, -0.1152f, 0f, 408f,
                    -0.34080002f, -1.1439999f, -0.1152f, 0f, 408f,
                    0f, 0f, 0f, 1f, 0f,
                )
            )
        )
}
