/*
 * Reads a display's current and highest supported refresh rates, and raises an activity window's
 * preferred refresh rate to that highest rate. applyMaxFrameRate resolves the activity's display
 * by API level, then takes peakOf it, and writes the window attributes only when the peak exceeds
 * 60 Hz.
 */
package com.garvibex.app

import android.app.Activity
import android.os.Build
import android.view.Display
import android.view.WindowManager

/**
 * 屏幕最高/当前刷新率 工具。
 *
 * 不缓存结果，每次用时实时读 `display.supportedModes`。
 */
object DisplayRefresh {

    /** 从一个 [Display] 读出 (当前Hz, 最高Hz)。读取失败时当前按 60Hz、最高按当前值。 */
    fun describe(display: Display): Pair<Float, Float> {
        val refresh: Float = runCatching { display.refreshRate }.getOrDefault(60f)
        val peak: Float = runCatching {
            // An empty mode array falls back to the current rate, and so does any exception.
            display.supportedModes?.takeIf { it.isNotEmpty() }?.maxOf { it.refreshRate } ?: refresh
        }.getOrDefault(refresh)
        return refresh to peak
    }

    /** 取一个 Display 的最高刷新率（Hz），取不到时返回 60。 */
    fun peakOf(display: Display?): Float =
        runCatching {
            display?.supportedModes?.takeIf { it.isNotEmpty() }?.maxOf { it.refreshRate }
        }.getOrNull() ?: 60f

    private fun displayOf(activity: Activity): Display? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else {
            val windowManager: WindowManager? = activity.windowManager
            @Suppress("DEPRECATION")
            windowManager?.defaultDisplay
        }

    /**
     * 把 Activity 窗口的首选刷新率提到当前显示器的最高刷新率（仅当其高于 60Hz 时）。
     */
    fun applyMaxFrameRate(activity: Activity) {
        val peak = peakOf(displayOf(activity))
        if (peak <= 60f) return  // 仅提速，不主动降
        val window = activity.window ?: return
        runCatching {
            val params = window.attributes
            // The params are assigned back to window.attributes so the change takes effect; the
            // comparison skips that assignment when the rate already matches.
            if (params.preferredRefreshRate != peak) {
                params.preferredRefreshRate = peak
                window.attributes = params
            }
        }
    }
}
