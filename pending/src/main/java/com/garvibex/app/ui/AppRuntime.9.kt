package com.garvibex.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvibex.app.QuickSwitchMode
import com.garvibex.app.Session
import com.garvibex.app.SessionStore
import com.garvibex.app.TirePressure
import com.garvibex.app.Vehicle
import org.json.JSONObject

class AppRuntime(
    private val appContext: Context,
    private val sessionStore: SessionStore,
    private val session: Session,
    private val namingPrefs: SharedPreferences,
    private val _ownershipBackdrop: MutableState<String>,
    private val _customBackdrop: MutableState<CustomBackdropState>,
) {
    private var customAvatarCache: Bitmap? = null

    // Per-surface user wallpapers, cached so the themes and backdrops compose them without
    // re-decoding the file on every content refresh. Loaded off the main thread by
    // [customBackdrop]; dropped and re-read whenever the stored file changes.
    private val customBackdropCache = LinkedHashMap<CustomBackdropKind, Bitmap>()

    private fun parseAcSetting(st: JSONObject): Map<String, String> {
        // Falls back to the second key when "acSetting" is absent. The value may be a nested
        // object or its JSON text; unparseable text gives an empty map.
        val raw = st.opt("acSetting") ?: st.opt("2183") ?: return emptyMap()
        val o = raw as? JSONObject ?: runCatching { JSONObject(raw.toString()) }.getOrNull() ?: return emptyMap()
        val out = HashMap<String, String>()
        for (k in o.keys()) {
            val v = o.opt(k)
            // JSON nulls are dropped, and every other value is stored as its string form, for
            // example 22 becomes "22".
            if (v != null && v != JSONObject.NULL) out[k] = v.toString()
        }
        return out
    }

    /** Format a raw kPa tire-pressure value as a whole number, or null. */
    private fun formatPressureKpa(raw: Any?): String? = TirePressure.formatKpa(raw)

    // ---- Formatting helpers ----

    /** Numeric portion of a value such as "max 4300 rpm", or null. */
    private fun numText(raw: Any?): String? {
        if (raw == null || raw == JSONObject.NULL) return null
        val s = if (raw is Number) {
            // Whole numbers print without a decimal point (4300, not 4300.0),
            // fractional kept to one place.
            val d = raw.toDouble()
            // A whole value such as 4300.0 prints "4300"; 12.34 prints "12.3".
            if (d % 1.0 == 0.0) d.toLong().toString() else String.format("%.1f", d)
        } else {
            raw.toString().trim()
        }
        if (s.isEmpty()) return null
        // Takes the first number in the text: "max 4300 rpm" gives "4300", "-12.5" gives "-12.5",
        // and text with no digits gives null.
        return Regex("""-?\d+(\.\d+)?""").find(s)?.value
    }

    /** The value as text followed by [unit], or null. */
    private fun formatValue(raw: Any?, unit: String): String? {
        if (raw == null || raw == JSONObject.NULL) return null
        val s = if (raw is Number) {
            // Whole-number formatting as in numText.
            val d = raw.toDouble()
            if (d % 1.0 == 0.0) d.toLong().toString() else String.format("%.1f", d)
        } else {
            raw.toString().trim()
        }
        return if (s.isNotEmpty()) "$s $unit" else null
    }

    /** Strip an "A" unit suffix and a minus sign, giving the magnitude as a Double, else the raw value. */
    private fun absoluteCurrent(raw: Any?): Any? {
        if (raw == null || raw == JSONObject.NULL) return null
        // "-12.5 A" gives 12.5. Text that still does not parse comes back as the raw value.
        val s = raw.toString().trim().removeSuffix("A").trim().removePrefix("-").trim()
        return s.toDoubleOrNull() ?: raw
    }

    /** Coerce a JSONObject value that may arrive as bool, number or "1"/"0" string. */
    private fun optBool(o: JSONObject, key: String): Boolean? {
        val v = o.opt(key) ?: return null
        if (v == JSONObject.NULL) return null
        return when (v) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v == "1" || v.equals("true", ignoreCase = true)
            else -> null
        }
    }

    fun vehicleModel(): String = session.selectedCarType.trim()

    /** The user's registered cars. */
    fun vehicles(): List<Vehicle> = sessionStore.loadVehicles()

    // ---- Appearance / title overrides ----

    fun lightThemeId(): String =
        ThemeResolver.safeLight(
            namingPrefs.getString(LIGHT_THEME_KEY, null)
                ?: namingPrefs.getString(LEGACY_SEASON_THEME_KEY, null),
        ).id

    fun setLightThemeId(id: String) {
        val resolved = ThemeResolver.safeLight(id)
        // The resolved id is stored, not the caller's, so later reads see the same id.
        namingPrefs.edit().putString(LIGHT_THEME_KEY, resolved.id).apply()
    }

    /**
     * Dark lookup order: dark key, then the legacy night key, then the legacy season key.
     */
    fun darkThemeId(): String =
        ThemeResolver.safeDark(
            namingPrefs.getString(DARK_THEME_KEY, null)
                ?: namingPrefs.getString(LEGACY_NIGHT_THEME_KEY, null)
                ?: namingPrefs.getString(LEGACY_SEASON_THEME_KEY, null),
        ).id

    fun setDarkThemeId(id: String) {
        val resolved = ThemeResolver.safeDark(id)
        namingPrefs.edit().putString(DARK_THEME_KEY, resolved.id).apply()
    }

    // ---- Custom wallpapers ----

    val customBackdrop: State<CustomBackdropState>
        get() = _customBackdrop

    // The stored backdrops' versions and the accents extracted from the wallpapers.
    private fun readCustomBackdropState(): CustomBackdropState = CustomBackdropState(
        versionLight = CustomBackdropStore.version(appContext, CustomBackdropKind.WALLPAPER_DAY),
        versionDark = CustomBackdropStore.version(appContext, CustomBackdropKind.WALLPAPER_NIGHT),
        versionOwnership = CustomBackdropStore.version(appContext, CustomBackdropKind.OWNERSHIP),
        accentLight = namingPrefs.getInt(ACCENT_LIGHT_KEY, 0),
        accentDark = namingPrefs.getInt(ACCENT_DARK_KEY, 0),
    )

    /**
     * Checks the store itself, not the cache, so this holds before anything is loaded.
     */
    fun hasCustomBackdrop(kind: CustomBackdropKind): Boolean = CustomBackdropStore.exists(appContext, kind)

    /** The cached backdrop for [kind], or null when it is not loaded or was recycled. */
    fun cachedCustomBackdrop(kind: CustomBackdropKind): Bitmap? = customBackdropCache[kind]?.takeUnless { it.isRecycled }

    /**
     * Only a non-null load is cached, so a missing or unreadable file is retried on every call.
     */
    suspend fun customBackdrop(kind: CustomBackdropKind): Bitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        cachedCustomBackdrop(kind) ?: CustomBackdropStore.load(appContext, kind)?.also {
            customBackdropCache[kind] = it
        }
    }

    /**
     * Persist the backdrop the user picked for [kind]; false when the save fails.
     *
     * Saving a wallpaper also takes its accent from the picture.
     */
    suspend fun saveCustomBackdrop(kind: CustomBackdropKind, bitmap: Bitmap): Boolean {
        // Save first: the cache, accent and state stay untouched when the save fails, so the old
        // wallpaper keeps showing.
        if (!CustomBackdropStore.save(appContext, kind, bitmap)) return false
        // Dropping the entry makes the next customBackdrop(kind) call re-read the newly written
        // file.
        customBackdropCache.remove(kind)
        if (kind.isWallpaper) {
            val small = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                // ARGB_8888 makes getPixels return packed ARGB ints for the palette pass. If the
                // copy throws, the accent is skipped but the save still counts as a success.
                runCatching { bitmap.copy(Bitmap.Config.ARGB_8888, false) }.getOrNull()
            }
            if (small != null) {
                val pixels = IntArray(small.width * small.height)
                small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
                val dark = kind == CustomBackdropKind.WALLPAPER_NIGHT
                val accent = WallpaperPalette.accentFrom(pixels, small.width, small.height, dark)
                // The small copy is private to this pass; the save above already wrote the file.
                if (small !== bitmap) small.recycle()
                // A null accent leaves the previously stored accent for that mode in place.
                if (accent != null) namingPrefs.edit().putInt(if (dark) ACCENT_DARK_KEY else ACCENT_LIGHT_KEY, accent).apply()
            }
        }
        // Bumping the revision gives observers a new state even when the stored versions and
        // accents read back unchanged.
        _customBackdrop.value = readCustomBackdropState().copy(revision = _customBackdrop.value.revision + 1)
        return true
    }

    fun clearCustomBackdrop(kind: CustomBackdropKind) {
        CustomBackdropStore.clear(appContext, kind)
        customBackdropCache.remove(kind)
        // The accent taken from a wallpaper goes with it.
        when (kind) {
            CustomBackdropKind.WALLPAPER_DAY -> namingPrefs.edit().remove(ACCENT_LIGHT_KEY).apply()
            CustomBackdropKind.WALLPAPER_NIGHT -> namingPrefs.edit().remove(ACCENT_DARK_KEY).apply()
            CustomBackdropKind.OWNERSHIP -> Unit
        }
        _customBackdrop.value = readCustomBackdropState().copy(revision = _customBackdrop.value.revision + 1)
    }

    /** The accent lifted from a mode's wallpaper, or null. */
    fun customWallpaperAccent(dark: Boolean): Int? = _customBackdrop.value.accent(dark).takeIf { it != 0 }

    // ---- Avatars ----
    //
    // The custom photo itself lives in AvatarStore; only its image-picker choice lives here.

    fun avatarChoiceRaw(): String = namingPrefs.getString(AVATAR_KEY, "preset:0") ?: "preset:0"

    fun setAvatarChoiceRaw(raw: String) {
        namingPrefs.edit().putString(AVATAR_KEY, raw).apply()
    }

    /** The cached custom photo, or null before [customAvatar] has been awaited. */
    fun cachedCustomAvatar(): Bitmap? = customAvatarCache?.takeUnless { it.isRecycled }

    /** Loads the custom photo off the main thread, once; returns null when none is stored. */
    suspend fun customAvatar(): Bitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        cachedCustomAvatar() ?: AvatarStore.load(appContext)?.also { customAvatarCache = it }
    }

    /** Re-reads the custom photo from AvatarStore, replacing the cached one. */
    suspend fun reloadCustomAvatar(): Bitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // A null load also clears the cache, unlike customAvatar, which keeps a live cached photo.
        AvatarStore.load(appContext).also { customAvatarCache = it }
    }

    /** Removes the custom photo and drops its cached copy. */
    fun clearCustomAvatar() {
        // The cache is cleared first, so cachedCustomAvatar stops returning the photo even while
        // the store is being cleared.
        customAvatarCache = null
        AvatarStore.clear(appContext)
    }

    fun ownershipBackdropId(): String = _ownershipBackdrop.value

    fun setOwnershipBackdropId(id: String) {
        // Goes through byId so the live value and the stored value are always the same resolved
        // id.
        val resolved = OwnershipBackdrops.byId(id).id
        _ownershipBackdrop.value = resolved
        namingPrefs.edit().putString(OWNERSHIP_BACKDROP_KEY, resolved).apply()
    }

    fun randomizeOwnershipBackdrop() {
        setOwnershipBackdropId(OwnershipBackdrops.randomOther(_ownershipBackdrop.value))
    }

    // ---- Quick switch tiles ----
    //
    // Each setter updates the live value and persists the change.

    fun setQuickSwitchMode(mode: QuickSwitchMode) {
        // The live value changes first, then the preference is written.
        updateQuickSwitch { it.copy(mode = mode) }
        namingPrefs.edit().putString(QUICK_SWITCH_MODE_KEY, mode.name).apply()
    }

    fun setCarQuickDotEnabled(enabled: Boolean) {
        updateQuickSwitch { it.copy(carDot = enabled) }
        namingPrefs.edit().putBoolean(QUICK_DOT_CAR_KEY, enabled).apply()
    }

    fun setCardQuickDotEnabled(enabled: Boolean) {
        updateQuickSwitch { it.copy(cardDot = enabled) }
        namingPrefs.edit().putBoolean(QUICK_DOT_CARD_KEY, enabled).apply()
    }

    private companion object {
        const val LIGHT_THEME_KEY = "light_theme"
        const val DARK_THEME_KEY = "dark_theme"
        const val LEGACY_SEASON_THEME_KEY = "season_theme"
        const val LEGACY_NIGHT_THEME_KEY = "night_theme"
        const val ACCENT_LIGHT_KEY = "custom_accent_light"
        const val ACCENT_DARK_KEY = "custom_accent_dark"
        const val AVATAR_KEY = "avatar_choice"
        const val OWNERSHIP_BACKDROP_KEY = "ownership_backdrop"
        const val QUICK_SWITCH_MODE_KEY = "quick_switch_mode"
        const val QUICK_DOT_CAR_KEY = "quick_dot_car"
        const val QUICK_DOT_CARD_KEY = "quick_dot_card"
    }
}
