package com.garvibex.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.garvibex.app.AppearanceMode
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.QuickSwitchPrefs
import com.garvibex.app.R
import com.garvibex.app.Session
import com.garvibex.app.geely.CarType
import com.garvibex.app.widget.VehicleWidget
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRuntime(
    private val appContext: Context,
    val session: Session,
    private val namingPrefs: SharedPreferences,
) {
    private val _quickSwitch: MutableState<QuickSwitchPrefs> = mutableStateOf(QuickSwitchPrefs.load(appContext))

    /**
     * This bitmap is valid only while carBitmapCacheVin matches the selected VIN.
     */
    private var carBitmapCache: Bitmap? = null
    private var carBitmapCacheVin: String? = null

    /** 已解码的自定义车模缓存及其对应的 VIN。 */
    private var customCarCache: Bitmap? = null
    private var customCarCacheVin: String? = null

    private fun updateQuickSwitch(block: (QuickSwitchPrefs) -> QuickSwitchPrefs) {
        _quickSwitch.value = block(_quickSwitch.value)
    }

    fun appearanceMode(): AppearanceMode =
        AppearanceMode.fromPreference(namingPrefs.getString("appearance_mode", "SYSTEM"))

    fun setAppearanceMode(mode: AppearanceMode) {
        namingPrefs.edit().putString("appearance_mode", mode.name).apply()
    }

    /** 当前车辆已缓存的车图；没有时用内置车型图。 */
    fun cachedCarBitmap(): Bitmap? =
        carBitmapCache?.takeIf { carBitmapCacheVin == session.selectedVin } ?: defaultCarModelBitmap()

    /** 车型轮廓兜底：按车身体型选 SUV/轿车版本的内置三分二图。 */
    private fun defaultCarModelBitmap(): Bitmap? {
        val resId = when (CarType.detect(session.selectedCarType)) {
            CarType.Body.SUV -> R.drawable.car_three_quarter_suv
            else -> R.drawable.car_three_quarter
        }
        return runCatching { BitmapFactory.decodeResource(appContext.resources, resId) }.getOrNull()
    }

    /**
     * 取当前车辆的车图：先用缓存，再按车辆图片信息里的 shareBindUrl 下载并存到本地。
     * 没有图片地址时返回内置车型图，下载失败返回 null。
     */
    suspend fun fetchCarImage(force: Boolean = false): Bitmap? = withContext(Dispatchers.IO) {
        val vin = session.selectedVin
        // A blank VIN returns null. The VIN is also part of the cache file name and prefs key.
        if (vin.isBlank()) return@withContext null
        val cacheFile = File(appContext.filesDir, "car_model_$vin.img")
        val urlKey = "car_model_url_$vin"

        // cachedCarBitmap falls back to the built-in image, so a non-forced call returns here
        // whenever that resource decodes. The disk cache below is read only if it does not.
        val memory = if (force) null else cachedCarBitmap()
        if (!force && memory != null) return@withContext memory

        if (!force && cacheFile.isFile) {
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.also {
                carBitmapCache = it
                carBitmapCacheVin = vin
                return@withContext it
            }
        }

        val api = LeapmotorApi(session)
        // Any metadata or network failure is treated as having no URL, which returns the built-in
        // image.
        val meta = try { withNetworkRetry { api.getVehiclePictureMeta(vin) } } catch (e: Exception) { null }
        val shareAltUrl = meta?.shareBindUrl?.takeIf { it.isNotBlank() }
            ?: return@withContext defaultCarModelBitmap()
        val officialUrl = shareAltUrl

        // Plain http links are upgraded to https. The original URL is tried only if the https
        // download yields no bitmap.
        val primaryUrl = when {
            officialUrl.startsWith("http://", ignoreCase = true) ->
                "https://" + officialUrl.substring("http://".length)
            else -> officialUrl
        }

        // The URL key is written only after a successful save. A different shareBindUrl therefore
        // skips the disk copy and downloads again.
        val urlChanged = namingPrefs.getString(urlKey, null) != primaryUrl
        if (!force && !urlChanged && cacheFile.isFile) {
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.let {
                carBitmapCache = it
                carBitmapCacheVin = vin
                return@withContext it
            }
        }

        var officialBmp: Bitmap? = null
        try {
            officialBmp = api.downloadParkingPhotoBitmap(primaryUrl)
            if (officialBmp == null) {
                officialBmp = api.downloadParkingPhotoBitmap(officialUrl)
            }
        } catch (e: Exception) {
            officialBmp = null
        }

        // Disk write errors are swallowed. The URL is stored after the PNG is written, so a failed
        // write leaves the old URL key in place.
        runCatching {
            officialBmp?.let {
                FileOutputStream(cacheFile).use { out ->
                    it.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                namingPrefs.edit().putString(urlKey, primaryUrl).apply()
            }
        }
        // The memory cache is updated even when the disk write failed.
        officialBmp?.also {
            carBitmapCache = it
            carBitmapCacheVin = vin
        }
        officialBmp
    }

    fun hasOfficialCarImage(): Boolean {
        return File(appContext.filesDir, "car_model_${session.selectedVin}.img").isFile
    }

    fun clearCarImageCache() {
        runCatching {
            // Only the disk file is deleted. The memory cache and stored URL are left as they are.
            File(appContext.filesDir, "car_model_${session.selectedVin}.img").delete()
        }
    }

    /** 刷新桌面小组件上的车辆图片。 */
    fun refreshWidgetCarImage() {
        // Widget refresh failures are ignored.
        runCatching { VehicleWidget.refreshCarImage(appContext, this) }
    }

    /** 自定义车模的版本号（可观察状态）。 */
    private val _carModelRevision: MutableState<Int> = mutableStateOf(0)
    val carModelRevision: State<Int> get() = _carModelRevision

    fun cachedCustomCarBitmap(): Bitmap? =
        customCarCache?.takeIf { !it.isRecycled && customCarCacheVin == session.selectedVin }

    /** 当前车辆是否已有自定义车模。 */
    fun hasCustomCarModel(): Boolean = CarModelStore.exists(appContext, session.selectedVin)

    /**
     * 读取当前车辆的自定义车模，未保存返回 null。
     * 先读内存缓存，再从本地加载并尝试修复，结果写回缓存。
     */
    suspend fun customCarModel(): Bitmap? = withContext(Dispatchers.IO) {
        cachedCustomCarBitmap()?.let { return@withContext it }
        val vin = session.selectedVin
        if (vin.isBlank()) return@withContext null
        var bmp = CarModelStore.load(appContext, vin) ?: return@withContext null
        // 尝试修复/对齐已保存的车模，失败沿用原图。
        runCatching { repairCustomCarModel(bmp, vin) }.getOrNull()?.let { bmp = it }
        customCarCache = bmp
        customCarCacheVin = vin
        bmp
    }

    private fun carModelMigratedKey(vin: String) = "car_model_migrated_$vin"

    /** 修复自定义车模：被裁切的用原图重新拟合并持久化；一次性把车模对齐到模板。返回修复/对齐后的位图，失败沿用原图。 */
    private suspend fun repairCustomCarModel(custom: Bitmap, vin: String): Bitmap {
        val base = if (CarModelStore.isClipped(custom)) {
            // 含被裁切的边：有原图时用原图重新对齐模板。
            val raw = CarModelStore.loadRaw(appContext, vin)
            if (raw == null) {
                // 没有原图：把当前图存为原图，原样使用。
                CarModelStore.saveRaw(appContext, vin, custom)
                custom
            } else {
                // This may be the built-in image when no official picture exists.
                val template = runCatching { fetchCarImage() }.getOrNull()
                val refit = template?.let { CarModelStore.alignToTemplate(raw, it) }
                // The refit is accepted only if it has no clipped edge and was saved. Otherwise
                // the clipped image stays.
                if (refit != null && !CarModelStore.isClipped(refit) && CarModelStore.save(appContext, vin, refit)) {
                    return refit
                }
                custom
            }
        } else {
            custom
        }

        // Template alignment runs at most once per VIN after it is marked migrated.
        if (namingPrefs.getBoolean(carModelMigratedKey(vin), false)) {
            return base
        }
        val template = runCatching { fetchCarImage() }.getOrNull()
            ?: return base
        val aligned = CarModelStore.normalizeToTemplate(base, template) ?: return base
        // 对齐结果没变或仍含被裁边时不替换，但记为已迁移。
        if (aligned === base || CarModelStore.isClipped(aligned)) {
            namingPrefs.edit().putBoolean(carModelMigratedKey(vin), true).apply()
            return base
        }
        // 保存成功才替换并记为已迁移；保存失败下次再试。
        if (CarModelStore.save(appContext, vin, aligned)) {
            namingPrefs.edit().putBoolean(carModelMigratedKey(vin), true).apply()
            return aligned
        }
        return base
    }

}
