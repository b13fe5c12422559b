/*
 * Draws the home-screen vehicle widget with RemoteViews for every placed instance of
 * VehicleWidgetProvider. Status, last-update time and session come from an AppRuntime; when the
 * caller passes none, one is built from cached status. render chooses between a full rebuild
 * (buildViews: card and cell backgrounds, click PendingIntents, text scaling, then bindLive) and a
 * partial update (buildPartialViews: bindLive only), and lastFullNight records the night mode of
 * the last full rebuild. The car picture moves from the memory fields to the WidgetCarImage disk
 * copy and then to AppRuntime. Background fetches run on carFetchScope and call render again once
 * a bitmap exists.
 */
package com.garvibex.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.RemoteViews
import com.garvibex.app.ChargeStatus
import com.garvibex.app.R
import com.garvibex.app.tiles.QuickTiles
import com.garvibex.app.ui.AppRuntime
import com.garvibex.app.ui.CarStatus
import com.garvibex.app.ui.ControlFailure
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 桌面小组件。
 *
 * 顶栏 + 电池/油量行 + 车身图 + 状态行 + 底部快捷控制（解锁/锁车/空调/后备箱/鸣笛）。
 *
 * 交互：
 * - 快捷控制：以广播交给 [VehicleWidgetProvider]；需重新登录或未设控车密码时改为打开 App。
 * - 点头部/车身：打开 App（需重新登录时直接进登录页）。
 * - 刷新按钮：以广播刷新状态。
 */
object VehicleWidget {

    /**
     * Reference widget size in dp. It is the fallback when the launcher reports no size, and the
     * divisor that textScale measures the real size against.
     */
    private const val BASE_WIDTH_DP = 320f
    private const val BASE_HEIGHT_DP = 150f
    /**
     * Intent actions for the provider broadcasts. ACTIONS groups the five control actions and
     * leaves out ACTION_REFRESH.
     */
    const val ACTION_REFRESH = "com.garvibex.app.widget.REFRESH"
    const val ACTION_UNLOCK = "com.garvibex.app.widget.UNLOCK"
    const val ACTION_LOCK = "com.garvibex.app.widget.LOCK"
    const val ACTION_TOGGLE_AC = "com.garvibex.app.widget.TOGGLE_AC"
    const val ACTION_TOGGLE_TRUNK = "com.garvibex.app.widget.TOGGLE_TRUNK"
    const val ACTION_HORN = "com.garvibex.app.widget.HORN"

    /**
     * Preferences file holding a per-VIN timestamp of the last car-image fetch attempt.
     * CAR_RETRY_MS is 900,000 ms, so each VIN is tried at most once per 15 minutes.
     */
    private const val PREFS_CAR = "widget_car_state"
    private const val CAR_RETRY_MS = 15 * 60 * 1000L

    // 车身图内存缓存（按 VIN）；磁盘副本由 WidgetCarImage 保存。
    @Volatile private var carCache: Bitmap? = null
    /**
     * carCache is returned only when this VIN matches the requested one, so switching cars never
     * shows the previous car's picture.
     */
    @Volatile private var carCacheVin: String? = null
    /**
     * Starts as null, so the first render never equals it and always does a full update.
     */
    @Volatile private var lastFullNight: Boolean? = null

    val ACTIONS = setOf(
        ACTION_UNLOCK, ACTION_LOCK, ACTION_TOGGLE_AC, ACTION_TOGGLE_TRUNK, ACTION_HORN
    )

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope for later launches. Work runs
     * on the IO dispatcher.
     */
    private val carFetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** @param busy 执行中的文案，如「解锁中…」；null 时展示同步状态。 */
    fun render(context: Context, runtime: AppRuntime? = null, busy: String? = null, partial: Boolean = false) {
        // Returns early when no widget instance is placed, so no AppRuntime is built or loaded for
        // nothing.
        val mgr = AppWidgetManager.getInstance(context) ?: return
        val ids = mgr.getAppWidgetIds(ComponentName(context, VehicleWidgetProvider::class.java))
        if (ids.isEmpty()) return
        val rt = runtime ?: AppRuntime(context).also { it.loadCachedStatus() }
        val status = rt.statusFlow.value
        val updatedAt = rt.lastUpdatedFlow.value
        val selectedVin = rt.session.selectedVin
        // Both a selected VIN and an unexpired session are needed. The resulting flag drives both
        // the sign-in text and the relogin click targets.
        val sessionExpired = ControlFailure.isSessionExpired(context)
        val signedIn = selectedVin.isNotBlank() && !sessionExpired
        val title = rt.displayName()
        val car = cachedCar(context, selectedVin)
        val night = WidgetStyle.isNight(context)
        // 日/夜切换或首次须整树刷新；否则按需仅局部更新。
        val usePartial = partial && lastFullNight == night

        // Each instance is sized on its own. runCatching keeps one failing id from stopping the
        // rest, and lastFullNight is only recorded after a full update succeeds.
        for (id in ids) {
            val (w, h) = widgetSize(mgr, id)
            runCatching {
                if (usePartial) {
                    mgr.partiallyUpdateAppWidget(id, buildPartialViews(context, status, updatedAt, busy, signedIn, title, car, h, rt.hasPin, sessionExpired))
                } else {
                    mgr.updateAppWidget(id, buildViews(context, status, updatedAt, busy, signedIn, title, car, w, h, rt.hasPin, signInRequired = !signedIn, sessionExpired = sessionExpired))
                    lastFullNight = night
                }
            }
        }

        // 有选车却无车身图 → 后台拉取一次（带冷却）
        if (car == null && signedIn) fetchCarImageLater(context, rt, selectedVin)
    }

    /**
     * Checks memory first and accepts it only if the bitmap is not recycled and belongs to the
     * same VIN. Otherwise it reads the disk copy and promotes it into memory. A blank VIN never
     * reaches the disk.
     */
    private fun cachedCar(context: Context, vin: String): Bitmap? {
        carCache?.takeIf { !it.isRecycled && carCacheVin == vin }?.let { return it }
        if (vin.isBlank()) return null
        val disk = WidgetCarImage.load(context, vin) ?: return null
        carCache = disk
        carCacheVin = vin
        return disk
    }

    /**
     * The attempt time is stored before launching, so a failed fetch also waits the full interval.
     * Example: an attempt at 10:00 makes renders at 10:10 return here, and a render at 10:15 tries
     * again.
     */
    private fun fetchCarImageLater(context: Context, runtime: AppRuntime, vin: String) {
        if (vin.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS_CAR, Context.MODE_PRIVATE)
        val key = "last_try_$vin"
        val now = System.currentTimeMillis()
        if (now - prefs.getLong(key, 0L) < CAR_RETRY_MS) return
        prefs.edit().putLong(key, now).apply()
        carFetchScope.launch {
            val bmp = runCatching { ensureCar(context, runtime) }.getOrNull()
            // Re-renders only when a bitmap arrived. That render is a full update because partial
            // defaults to false, and it will not refetch because car is now cached.
            if (bmp != null) runCatching { render(context, runtime) }
        }
    }

    /** 取当前车辆的车身图：优先内存缓存，其次 App 缓存，最后向 AppRuntime 获取；缩放后写入内存与磁盘。 */
    suspend fun ensureCar(context: Context, runtime: AppRuntime): Bitmap? {
        // A blank VIN means no car is selected, so neither cache nor runtime is consulted.
        val vin = runtime.session.selectedVin
        if (vin.isBlank()) return null
        carCache?.takeIf { !it.isRecycled && carCacheVin == vin }?.let { return it }
        // Prefers the runtime's cached bitmap. It falls back to displayCarBitmap, and an exception
        // there counts as no image.
        val original = runtime.cachedDisplayCarBitmap() ?: runCatching { runtime.displayCarBitmap() }.getOrNull() ?: return null
        // Caps the width at 440 px while keeping the aspect ratio. For example, 1100×600 gives a
        // ratio of 0.4 and a result of 440×240.
        val bitmap = original.scaleDown(440)
        carCache = bitmap
        carCacheVin = vin
        WidgetCarImage.save(context, vin, bitmap)
        return bitmap
    }

    /**
     * Drops the memory copy and every VIN's disk copy. It does not re-render, so the widget keeps
     * its current views until the next render.
     */
    fun clearCarCache(context: Context) {
        carCache = null
        carCacheVin = null
        WidgetCarImage.clearAll(context)
    }

    /**
     * Unlike clearCarCache, this removes only the selected VIN's disk copy and then refetches.
     * Each step is wrapped separately, so render still runs if ensureCar throws.
     */
    fun refreshCarImage(context: Context, runtime: AppRuntime) {
        carCache = null
        carCacheVin = null
        WidgetCarImage.clear(context, runtime.session.selectedVin)
        carFetchScope.launch {
            runCatching { ensureCar(context, runtime) }
            runCatching { render(context, runtime) }
        }
    }

    /**
     * Text and tint colors resolved once per build and shared by bindLive.
     */
    private data class Palette(
        val ink: Int,
        val sub: Int,
        val warn: Int,
        val active: Int,
        val ev: Int,
        val fuel: Int,
    )

    private val EV_LIGHT = 0xFF2FCC71.toInt()
    private val EV_DARK = 0xFF3DD68C.toInt()
    private val EV_GLASS = 0xFF8BEFB8.toInt()
    private val FUEL_LIGHT = 0xFF2F86F6.toInt()
    private val FUEL_DARK = 0xFF5AA9FF.toInt()
    private val FUEL_GLASS = 0xFF9CC8FF.toInt()
    private val INK_LIGHT = 0xFF12141A.toInt()
    private val INK_DARK = 0xFFF2F5FA.toInt()
    private val INK_GLASS = 0xFFFFFFFF.toInt()
    private val SUB_LIGHT = 0xFF8A9099.toInt()
    private val SUB_DARK = 0xFFA9B3C1.toInt()
    private val SUB_GLASS = 0xCCFFFFFF.toInt()
    private val WARN_LIGHT = 0xFFD98324.toInt()
    private val WARN_DARK = 0xFFFFB454.toInt()
    private val WARN_GLASS = 0xFFFFD9A0.toInt()
    private val ACCENT_LIGHT = 0xFF1FA45B.toInt()
    private val ACCENT_DARK = 0xFF3DD68C.toInt()
    private val ACCENT_GLASS = 0xFF8BEFB8.toInt()

    /**
     * Style "d" takes precedence over night mode. Without it, night mode picks the dark set and
     * day picks the light set.
     */
    private fun paletteFor(context: Context): Palette {
        val night = WidgetStyle.isNight(context)
        val d = WidgetStyle.style(context) == "d"
        return Palette(
            ink = if (d) INK_GLASS else if (night) INK_DARK else INK_LIGHT,
            sub = if (d) SUB_GLASS else if (night) SUB_DARK else SUB_LIGHT,
            warn = if (d) WARN_GLASS else if (night) WARN_DARK else WARN_LIGHT,
            active = if (d) ACCENT_GLASS else if (night) ACCENT_DARK else ACCENT_LIGHT,
            ev = if (d) EV_GLASS else if (night) EV_DARK else EV_LIGHT,
            fuel = if (d) FUEL_GLASS else if (night) FUEL_DARK else FUEL_LIGHT,
        )
    }

    /**
     * Same precedence as paletteFor, applied to the quick-control cell background.
     */
    private fun cellBackgroundRes(context: Context): Int = when {
        WidgetStyle.style(context) == "d" -> R.drawable.widget_cell_d
        WidgetStyle.isNight(context) -> R.drawable.widget_cell_a_dark
        else -> R.drawable.widget_cell_a
    }

    /**
     * Builds the whole view tree. render uses it for the first update and after every day/night
     * change.
     */
    internal fun buildViews(
        context: Context,
        status: CarStatus?,
        updatedAt: Long,
        busy: String?,
        signedIn: Boolean,
        title: String = "我的吉利",
        car: Bitmap? = null,
        widthDp: Int = BASE_WIDTH_DP.toInt(),
        heightDp: Int = BASE_HEIGHT_DP.toInt(),
        pinReady: Boolean = true,
        signInRequired: Boolean = false,
        sessionExpired: Boolean = false,
    ): RemoteViews {
        val style = WidgetStyle.style(context)
        val night = WidgetStyle.isNight(context)
        val d = style == "d"
        val p = paletteFor(context)
        val layout = if (d) R.layout.widget_d else R.layout.widget_a
        val views = RemoteViews(context.packageName, layout)
        val density = context.resources.displayMetrics.density

        // Style "d" and night mode both use the dark card; only day with the other style gets the
        // light card.
        views.setInt(
            R.id.wg_root,
            "setBackgroundResource",
            when {
                d -> R.drawable.widget_card_dark
                night -> R.drawable.widget_card_dark
                else -> R.drawable.widget_card_light
            },
        )

        // Style "d" shows the saved wallpaper when WidgetWallpaper reports one, and otherwise the
        // fallback drawable.
        if (d) {
            val wallpaper = if (WidgetWallpaper.exists(context)) WidgetWallpaper.uri(context) else null
            if (wallpaper != null) applyImage(views, R.id.wg_bg, wallpaper)
            else views.setImageViewResource(R.id.wg_bg, R.drawable.widget_d_fallback)
        }

        views.setImageViewResource(R.id.wg_logo, R.drawable.ic_leap_logo)
        views.setInt(R.id.wg_logo, "setColorFilter", p.ink)

        val cellBg = cellBackgroundRes(context)
        // 需重新登录或未设控车密码时，快捷控制改为打开 App 对应页面
        val pin = when {
            signInRequired -> openAppIntent(context, "relogin")
            !pinReady -> openAppIntent(context, "op_password")
            else -> null
        }
        // Each control has its own request code, so its broadcast PendingIntent is kept separately
        // from the others.
        bindCellShell(views, R.id.wg_cell_unlock, R.id.wg_icon_unlock, R.drawable.ic_qc_unlock, pin ?: broadcast(context, ACTION_UNLOCK, RC_UNLOCK), cellBg, BASE_ICON_PAD, density)
        bindCellShell(views, R.id.wg_cell_lock, R.id.wg_icon_lock, R.drawable.ic_qc_lock, pin ?: broadcast(context, ACTION_LOCK, RC_LOCK), cellBg, BASE_ICON_PAD, density)
        // The AC icon gets 8 dp of padding (5.5 + 2.5), which shrinks it. The horn gets 4 dp (5.5
        // − 1.5), which enlarges it, and it is shifted up by HORN_ICON_LIFT.
        bindCellShell(views, R.id.wg_cell_ac, R.id.wg_icon_ac, R.drawable.ic_qc_ac, pin ?: broadcast(context, ACTION_TOGGLE_AC, RC_AC), cellBg, AC_ICON_SHRINK + BASE_ICON_PAD, density)
        bindCellShell(views, R.id.wg_cell_trunk, R.id.wg_icon_trunk, R.drawable.ic_qc_trunk, pin ?: broadcast(context, ACTION_TOGGLE_TRUNK, RC_TRUNK), cellBg, BASE_ICON_PAD, density)
        bindCellShell(views, R.id.wg_cell_horn, R.id.wg_icon_horn, R.drawable.ic_qc_horn, pin ?: broadcast(context, ACTION_HORN, RC_HORN), cellBg, (BASE_ICON_PAD - HORN_ICON_GROW).coerceAtLeast(0f), density, HORN_ICON_LIFT)

        // 点卡片头部 / 车身 → App（如需重新登录时直接进登录页）
        val headerPi = openAppIntent(context, if (signInRequired) "relogin" else null)
        headerPi?.let { views.setOnClickPendingIntent(R.id.wg_info, it) }
        headerPi?.let { views.setOnClickPendingIntent(R.id.wg_car_box, it) }

        // 刷新走广播
        views.setOnClickPendingIntent(R.id.wg_refresh, broadcast(context, ACTION_REFRESH, RC_REFRESH))

        // Dynamic content is bound before text scaling. Example: a 400×200 dp widget gives
        // 1.25×0.55 + 1.333×0.45 ≈ 1.29, which is clamped to 1.28.
        bindLive(views, context, p, status, updatedAt, busy, signedIn, title, car, heightDp, pinReady, sessionExpired)
        val scale = textScale(widthDp, heightDp)
        applyTextScale(views, scale)
        return views
    }

    /**
     * partiallyUpdateAppWidget 用：只包含 bindLive 设置的动态内容，
     * 省去 buildViews 的格子背景 / PendingIntent / 字号缩放。
     */
    internal fun buildPartialViews(
        context: Context,
        status: CarStatus?,
        updatedAt: Long,
        busy: String?,
        signedIn: Boolean,
        title: String = "我的吉利",
        car: Bitmap? = null,
        heightDp: Int = BASE_HEIGHT_DP.toInt(),
        pinReady: Boolean = true,
        sessionExpired: Boolean = false,
    ): RemoteViews {
        // Picks the layout the same way buildViews does, so the partial actions target the same
        // view ids that the last full update created.
        val d = WidgetStyle.style(context) == "d"
        val layout = if (d) R.layout.widget_d else R.layout.widget_a
        val views = RemoteViews(context.packageName, layout)
        bindLive(views, context, paletteFor(context), status, updatedAt, busy, signedIn, title, car, heightDp, pinReady, sessionExpired)
        return views
    }

    /** 填充动态状态：顶栏、电池 chip、状态文案、车身图、快捷控制高亮 */
    private fun bindLive(
        views: RemoteViews,
        context: Context,
        p: Palette,
        status: CarStatus?,
        lastUpdated: Long,
        busyLabel: String?,
        signedIn: Boolean,
        title: String,
        car: Bitmap?,
        heightDp: Int,
        hasPin: Boolean = true,
        sessionExpired: Boolean = false,
    ) {
        // A blank title falls back to the default label.
        views.setTextViewText(R.id.wg_title, title.ifBlank { "我的吉利" })
        views.setTextColor(R.id.wg_title, p.ink)

        // A timestamp of 0 or below means no sync yet, and it suppresses every time suffix in the
        // status line.
        val time = if (lastUpdated > 0) {
            SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(lastUpdated))
        } else null
        // Charging means chargeState 1, or the plain charging flag when chargeState is absent.
        val satelliteCharging = status?.let {
            it.chargeState == 1 || (it.chargeState == null && it.charging == true)
        } == true
        val flash = WidgetFlash.read(context)
        val updateColor: Int
        // The first matching branch wins: busy, not signed in, no PIN, flash message, no status,
        // charging, chargeState 2, unlocked, a known time, and finally never synced. Every branch
        // assigns updateColor. Example: a successful flash while charging shows the flash text
        // plus the charging suffix in the active color.
        val updateText = when {
            busyLabel != null -> {
                updateColor = p.active
                busyLabel
            }
            !signedIn -> {
                // 会话已失效优先；未选车/未登录统一提示点此登录
                updateColor = if (sessionExpired) p.warn else p.sub
                if (sessionExpired) "登录已失效" else "点此登录"
            }
            !hasPin -> {
                updateColor = p.warn
                "未设控车密码"
            }
            flash != null -> {
                val body = if (satelliteCharging) "${flash.text} · 充电中" else flash.text
                updateColor = if (flash.ok) p.active else p.warn
                body
            }
            status == null -> {
                updateColor = p.sub
                "正在同步…"
            }
            satelliteCharging -> {
                updateColor = p.active
                "充电中${if (time != null) " · $time" else ""}"
            }
            status.chargeState == 2 -> {
                updateColor = p.active
                // With chargeState 2, ChargeStatus.fullConfirmed chooses between the full text and
                // the charge-complete text.
                if (ChargeStatus.fullConfirmed(status.chargeState, status.soc)) "已充满" else "充电完成"
            }
            status.locked == false -> {
                updateColor = p.warn
                "未锁车${if (time != null) " · $time" else ""}"
            }
            time != null -> {
                updateColor = p.sub
                "$time 更新"
            }
            else -> {
                updateColor = p.sub
                "尚未同步"
            }
        }
        views.setTextViewText(R.id.wg_time, updateText)
        views.setTextColor(R.id.wg_time, updateColor)
        views.setInt(R.id.wg_refresh, "setColorFilter", p.sub)

        // For range-extender cars the main row shows electricRange, and other cars show range. A
        // null soc displays "--" and an empty bar.
        val isEv = status?.isRangeExtender == true
        val soc = status?.soc?.coerceIn(0, 100)
        val fuel = status?.fuelSoc?.coerceIn(0, 100)
        val range = kmText(if (isEv) status?.electricRange else status?.range)
        val fuelRange = kmText(status?.fuelRange)
        views.setInt(R.id.wg_ev_icon, "setColorFilter", p.ev)
        views.setTextViewText(R.id.wg_ev_value, range)
        views.setTextColor(R.id.wg_ev_value, p.ink)
        views.setTextViewText(R.id.wg_ev_pct, if (soc == null) "--" else "$soc%")
        views.setTextColor(R.id.wg_ev_pct, p.ink)
        views.setProgressBar(R.id.wg_ev_bar, 100, soc ?: 0, false)

        // The fuel row appears only for range-extender cars on widgets at least 120 dp tall. It is
        // hidden otherwise.
        if (isEv && heightDp >= 120) {
            views.setViewVisibility(R.id.wg_fuel_row, android.view.View.VISIBLE)
            views.setInt(R.id.wg_fuel_icon, "setColorFilter", p.fuel)
            views.setTextViewText(R.id.wg_fuel_value, fuelRange)
            views.setTextColor(R.id.wg_fuel_value, p.ink)
            views.setTextViewText(R.id.wg_fuel_pct, if (fuel == null) "--" else "$fuel%")
            views.setTextColor(R.id.wg_fuel_pct, p.ink)
            views.setProgressBar(R.id.wg_fuel_bar, 100, fuel ?: 0, false)
        } else {
            views.setViewVisibility(R.id.wg_fuel_row, android.view.View.GONE)
        }

        // 车身图：有图显示，无图隐藏
        if (car != null) {
            views.setViewVisibility(R.id.wg_car, android.view.View.VISIBLE)
            views.setImageViewBitmap(R.id.wg_car, car)
        } else {
            views.setViewVisibility(R.id.wg_car, android.view.View.GONE)
        }

        // 成功的操作提示期间，按指令推断图标高亮
        val flashHint = if (flash?.ok == true) flash.hint else null
        val unlockDisplay = when (flashHint) {
            "unlock" -> true
            "lock" -> false
            else -> status?.locked == false
        }
        // Fallback chain: the flash hint, then status.acOn, then the QuickTiles stored state for
        // "ac", then off.
        val acDisplay = when (flashHint) {
            "acOn" -> true
            "acOff" -> false
            else -> status?.acOn ?: QuickTiles.byId("ac")?.let { QuickTiles.isOn(context, it) } ?: false
        }
        val trunkDisplay = when (flashHint) {
            "trunkOpen" -> true
            "trunkClose" -> false
            else -> status?.trunkOpen ?: QuickTiles.byId("trunk")?.let { QuickTiles.isOn(context, it) } ?: false
        }
        // Lock and horn are always tinted ink. Only unlock, AC and trunk reflect an active state.
        tintIcon(views, R.id.wg_icon_unlock, R.id.wg_text_unlock, if (unlockDisplay) p.active else p.ink)
        tintIcon(views, R.id.wg_icon_lock, R.id.wg_text_lock, p.ink)
        tintIcon(views, R.id.wg_icon_ac, R.id.wg_text_ac, if (acDisplay) p.active else p.ink)
        tintIcon(views, R.id.wg_icon_trunk, R.id.wg_text_trunk, if (trunkDisplay) p.active else p.ink)
        tintIcon(views, R.id.wg_icon_horn, R.id.wg_text_horn, p.ink)
    }

    /**
     * Converts dp to px by truncation. The lift moves the icon up by reducing top padding and
     * adding the same amount to the bottom, with top clamped at 0. Example at density 3 for the
     * horn: pad 12 px and lift 4 px give top 8 and bottom 16.
     */
    private fun bindCellShell(
        views: RemoteViews,
        cell: Int,
        icon: Int,
        @androidx.annotation.DrawableRes iconRes: Int,
        pi: PendingIntent,
        cellBg: Int,
        padDp: Float,
        density: Float,
        liftDp: Float = 0f,
    ) {
        views.setInt(cell, "setBackgroundResource", cellBg)
        views.setImageViewResource(icon, iconRes)
        val pad = (padDp * density).toInt()
        val lift = (liftDp * density).toInt()
        views.setViewPadding(icon, pad, (pad - lift).coerceAtLeast(0), pad, pad + lift)
        views.setOnClickPendingIntent(cell, pi)
    }

    private fun tintIcon(views: RemoteViews, iconId: Int, textId: Int, color: Int) {
        views.setInt(iconId, "setColorFilter", color)
        views.setTextColor(textId, color)
    }

    /**
     * Width counts 55% and height 45%, clamped to 0.82–1.28. The 320×150 base gives exactly 1.0.
     */
    private fun textScale(widthDp: Int, heightDp: Int): Float {
        val wScale = widthDp / BASE_WIDTH_DP
        val hScale = heightDp / BASE_HEIGHT_DP
        val raw = (wScale * 0.55f + hScale * 0.45f)
        return raw.coerceIn(0.82f, 1.28f)
    }

    /**
     * maxScale caps the factor per view. Example at scale 1.28: a 13 sp title becomes 16.64 sp,
     * while a 13 sp value row with cap 1.1 becomes 14.3 sp. A failing setter is ignored.
     */
    private fun applyTextScaleSize(views: RemoteViews, scale: Float, viewId: Int, baseSp: Float, maxScale: Float = 1.28f) {
        runCatching {
            views.setTextViewTextSize(viewId, android.util.TypedValue.COMPLEX_UNIT_SP, baseSp * scale.coerceAtMost(maxScale))
        }
    }

    private fun applyTextScale(views: RemoteViews, scale: Float) {
        applyTextScaleSize(views, scale, R.id.wg_title, 13f)
        applyTextScaleSize(views, scale, R.id.wg_time, 10f)
        applyTextScaleSize(views, scale, R.id.wg_ev_value, 13f, 1.1f)
        applyTextScaleSize(views, scale, R.id.wg_ev_pct, 13f, 1.1f)
        applyTextScaleSize(views, scale, R.id.wg_fuel_value, 13f, 1.1f)
        applyTextScaleSize(views, scale, R.id.wg_fuel_pct, 13f, 1.1f)
    }

    /**
     * If setImageViewUri throws, the fallback drawable is shown instead of leaving the background
     * empty.
     */
    private fun applyImage(views: RemoteViews, viewId: Int, uri: Uri) {
        val uriApplied = runCatching { views.setImageViewUri(viewId, uri) }.isSuccess
        if (!uriApplied) {
            views.setImageViewResource(viewId, R.drawable.widget_d_fallback)
        }
    }

    /**
     * Takes the first run of digits, so "123.4 km" yields "123". kmText then gives "123km", and
     * null or digit-free input gives "--".
     */
    private fun numberText(raw: String?): String? =
        raw?.let { Regex("""\d+""").find(it)?.value }

    private fun kmText(raw: String?): String =
        numberText(raw)?.let { "${it}km" } ?: "--"

    /**
     * Uses the midpoint when the launcher reports both bounds. For example, min 300 and max 360
     * give 330. Either bound alone is used as is, and no options or zeros give the base size.
     */
    private fun widgetSize(mgr: AppWidgetManager, id: Int): Pair<Int, Int> {
        val opts = runCatching { mgr.getAppWidgetOptions(id) }.getOrNull() ?: return BASE_WIDTH_DP.toInt() to BASE_HEIGHT_DP.toInt()
        fun pick(minKey: String, maxKey: String, fallback: Int): Int {
            val min = opts.getInt(minKey)
            val max = opts.getInt(maxKey)
            return when {
                min > 0 && max > 0 -> (min + max) / 2
                min > 0 -> min
                max > 0 -> max
                else -> fallback
            }
        }
        val w = pick(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, BASE_WIDTH_DP.toInt())
        val h = pick(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, BASE_HEIGHT_DP.toInt())
        return w to h
    }

    /**
     * Explicit intent to VehicleWidgetProvider created from the application context.
     * FLAG_IMMUTABLE keeps the host from altering it.
     */
    private fun broadcast(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, VehicleWidgetProvider::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            context.applicationContext,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Request codes are distinct per target, so each PendingIntent stays separate from the others.
     */
    private const val RC_OPEN_APP = 90
    private const val RC_UNLOCK = 91
    private const val RC_LOCK = 92
    private const val RC_AC = 93
    private const val RC_TRUNK = 94
    private const val RC_HORN = 95
    private const val RC_OPEN_APP_NAV = 96
    private const val RC_REFRESH = 97
    private const val BASE_ICON_PAD = 5.5f
    private const val AC_ICON_SHRINK = 2.5f
    private const val HORN_ICON_GROW = 1.5f
    private const val HORN_ICON_LIFT = 1.5f

    /**
     * Returns null when the package has no launch intent. A nav target adds CLEAR_TOP|SINGLE_TOP
     * plus the "nav_target" extra and uses RC_OPEN_APP_NAV, whereas a plain open uses RC_OPEN_APP.
     */
    private fun openAppIntent(context: Context, nav: String? = null): PendingIntent? {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?: return null
        if (nav != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            launch.putExtra("nav_target", nav)
        }
        return PendingIntent.getActivity(
            context.applicationContext,
            if (nav != null) RC_OPEN_APP_NAV else RC_OPEN_APP,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Returns the same bitmap when it is already narrow enough. The height is kept at least 1 px
     * so createScaledBitmap never gets zero.
     */
    private fun Bitmap.scaleDown(maxWidthPx: Int): Bitmap {
        if (width <= maxWidthPx) return this
        val ratio = maxWidthPx.toFloat() / width
        val h = (height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(this, maxWidthPx, h, true)
    }
}
