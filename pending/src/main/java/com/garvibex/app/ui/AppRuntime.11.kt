package com.garvibex.app.ui

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.garvibex.app.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRuntime(
    context: Context,
    val session: Session,
) {
    private companion object

    private var customCarCache: Bitmap? = null
    private var customCarCacheVin: String? = null
    private val appContext = context.applicationContext
    private val _carModelRevision: MutableState<Int> = mutableStateOf(0)

    /**
     * A custom model for the VIN takes precedence over the fetched official image.
     */
    suspend fun displayCarBitmap(force: Boolean = false): Bitmap? =
        customCarModel() ?: fetchCarImage(force)

    fun cachedDisplayCarBitmap(): Bitmap? =
        cachedCustomCarBitmap() ?: cachedCarBitmap()

    suspend fun adoptCarModel(bitmap: Bitmap): Boolean = withContext(Dispatchers.IO) {
        val vin = session.selectedVin
        if (vin.isBlank()) return@withContext false
        val saved = CarModelStore.save(appContext, vin, bitmap)
        if (saved) {
            // The raw copy is written only after save succeeded, so a failed save leaves the
            // earlier files in place.
            CarModelStore.saveRaw(appContext, vin, bitmap)
            customCarCache = bitmap
            customCarCacheVin = vin
            // Bumping the revision lets observers reload even when the VIN is unchanged.
            _carModelRevision.value = _carModelRevision.value + 1
            refreshWidgetCarImage()
        }
        saved
    }

    suspend fun importCarModel(uri: Uri): CarModelStore.Imported? {
        val vin = session.selectedVin
        if (vin.isBlank()) return null
        // The official image, if it can be fetched, serves as reference for the import.
        val reference = runCatching { fetchCarImage() }.getOrNull()
        val saved = CarModelStore.import(appContext, vin, uri, reference) ?: return null
        customCarCache = saved.bitmap
        customCarCacheVin = vin
        _carModelRevision.value = _carModelRevision.value + 1
        refreshWidgetCarImage()
        return saved
    }

    suspend fun tintCarModel(targetArgb: Int, strength: Float): Boolean =
        withContext(Dispatchers.IO) {
            // The tint always starts from the official image, not from any custom model already
            // saved.
            val source = fetchCarImage() ?: return@withContext false
            val tinted = CarModelStore.tint(source, targetArgb, strength)
            val vin = session.selectedVin
            if (vin.isBlank()) return@withContext false
            val saved = CarModelStore.save(appContext, vin, tinted)
            if (saved) {
                CarModelStore.saveRaw(appContext, vin, tinted)
                customCarCache = tinted
                customCarCacheVin = vin
                _carModelRevision.value = _carModelRevision.value + 1
                refreshWidgetCarImage()
            }
            saved
        }

    private val car3dPrefs: SharedPreferences = appContext.getSharedPreferences("car3d", Context.MODE_PRIVATE)
    private val _useCar3D = mutableStateOf(car3dPrefs.getBoolean("use3d", true))
    val useCar3D: State<Boolean> get() = _useCar3D
    fun setUseCar3D(enabled: Boolean) {
        car3dPrefs.edit().putBoolean("use3d", enabled).apply()
        _useCar3D.value = enabled
    }

    private val paint3DPrefs: SharedPreferences = appContext.getSharedPreferences("paint3d", Context.MODE_PRIVATE)
    private val _paint3DRev = mutableStateOf(0)
    val paint3DRev: State<Int> get() = _paint3DRev

    fun apply3DPaint(argb: Int) {
        // The counter is read from prefs rather than from _paint3DRev, so it keeps rising across
        // restarts, and reapplying the same colour still changes the revision that observers
        // watch.
        val next = paint3DPrefs.getInt("rev", 0) + 1
        paint3DPrefs.edit().putInt("argb", argb).putInt("rev", next).apply()
        _paint3DRev.value = next
    }

    /**
     * Int.MIN_VALUE marks "no paint chosen yet", because any other Int is a valid ARGB value.
     */
    fun get3DPaintColor(): Int = paint3DPrefs.getInt("argb", Int.MIN_VALUE)
    fun get3DPaintRev(): Int = paint3DPrefs.getInt("rev", 0)

    private val platePrefs: SharedPreferences = appContext.getSharedPreferences("plate", Context.MODE_PRIVATE)
    private val _plateRev = mutableStateOf(0)
    val plateRev: State<Int> get() = _plateRev
    fun getPlateNumber(): String = platePrefs.getString("no", "\u9c81W\u00b70H008") ?: "\u9c81W\u00b70H008"
    fun applyPlateNumber(no: String) {
        // Blank or whitespace-only input falls back to the same default that getPlateNumber
        // returns.
        val clean = no.trim().ifEmpty { "\u9c81W\u00b70H008" }
        val next = platePrefs.getInt("rev", 0) + 1
        platePrefs.edit().putString("no", clean).putInt("rev", next).apply()
        _plateRev.value = next
    }

    fun getPlateEnabled(): Boolean = platePrefs.getBoolean("on", true)
    fun applyPlateEnabled(enabled: Boolean) {
        // This shares the "rev" counter with the plate number, so either change triggers the same
        // refresh.
        val next = platePrefs.getInt("rev", 0) + 1
        platePrefs.edit().putBoolean("on", enabled).putInt("rev", next).apply()
        _plateRev.value = next
    }

    fun clearCustomCarModel() {
        val vin = session.selectedVin
        if (vin.isNotBlank()) CarModelStore.clear(appContext, vin)
        customCarCache = null
        customCarCacheVin = null
        _carModelRevision.value = _carModelRevision.value + 1
        refreshWidgetCarImage()
        // This also resets the 3D paint to 0 and bumps its revision, so the 3D view redraws along
        // with the 2D image.
        apply3DPaint(0)
    }

    suspend fun officialCarModel(): Bitmap? = fetchCarImage()

    suspend fun exportCarModelToGallery(): Boolean = withContext(Dispatchers.IO) {
        // MediaStore.Images.Media.RELATIVE_PATH only exists from Android Q (API 29), so older
        // devices get false instead of an export.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@withContext false
        val bitmap = displayCarBitmap() ?: return@withContext false
        // Any exception while writing ends the export with false.
        runCatching {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "GarviBex_\u8f66\u6a21_${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/\u56fe\u4e2a\u5409\u5229")
            }
            val uri = appContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching false
            appContext.contentResolver.openOutputStream(uri)?.use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            } ?: return@runCatching false
            true
        }.getOrDefault(false)
    }

}
