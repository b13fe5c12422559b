package com.garvibex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * 车辆"最后已知位置"的本机缓存：坐标、上报/看到的时间、地址，以及按 小图/大图 × 日/夜 存的静态地图。
 * 地图图片都以 [Place.mapLatitude]/[Place.mapLongitude] 为中心；换了中心就丢掉旧图。
 */
object VehicleLocationStore {
    private const val PREFS = "garvibex_vehicle_place"

    data class Place(
        val latitude: Double,
        val longitude: Double,
        val reportedAt: Long,
        val address: String?,
        val seenAt: Long,
        val mapLatitude: Double?,
        val mapLongitude: Double?,
    )

    fun load(context: Context): Place? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.contains("lat")) return null
        return Place(
            Double.fromBits(p.getLong("lat", 0L)),
            Double.fromBits(p.getLong("lon", 0L)),
            p.getLong("reported_at", 0L),
            p.getString("address", null),
            p.getLong("seen_at", 0L),
            if (p.contains("map_lat")) Double.fromBits(p.getLong("map_lat", 0L)) else null,
            if (p.contains("map_lon")) Double.fromBits(p.getLong("map_lon", 0L)) else null,
        )
    }

    fun loadMap(context: Context, full: Boolean, dark: Boolean): Bitmap? =
        mapFile(context, full, dark).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.absolutePath) }

    /** 保存位置；给了哪张地图就写哪张，地图中心变了时先清掉其余旧图。 */
    fun save(
        context: Context,
        latitude: Double,
        longitude: Double,
        reportedAt: Long,
        address: String?,
        smallMap: Bitmap?,
        fullMap: Bitmap?,
        dark: Boolean,
        seenAt: Long,
    ) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val e = p.edit()
            .putLong("lat", latitude.toRawBits()).putLong("lon", longitude.toRawBits())
            .putLong("reported_at", reportedAt).putString("address", address).putLong("seen_at", seenAt)
        if (smallMap != null || fullMap != null) {
            val sameCenter = p.getLong("map_lat", 0L) == latitude.toRawBits() &&
                p.getLong("map_lon", 0L) == longitude.toRawBits()
            if (!sameCenter) mapDir(context).listFiles()?.forEach { it.delete() }
            smallMap?.let { write(mapFile(context, false, dark), it) }
            fullMap?.let { write(mapFile(context, true, dark), it) }
            e.putLong("map_lat", latitude.toRawBits()).putLong("map_lon", longitude.toRawBits())
        }
        e.apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        mapDir(context).deleteRecursively()
    }

    private fun mapDir(context: Context) = File(context.filesDir, "vehicle_place")

    private fun mapFile(context: Context, full: Boolean, dark: Boolean) =
        File(mapDir(context), "map_${if (full) "full" else "small"}_${if (dark) "dark" else "light"}.png")

    private fun write(file: File, bitmap: Bitmap) {
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
