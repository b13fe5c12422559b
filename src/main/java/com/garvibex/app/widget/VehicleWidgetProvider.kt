package com.garvibex.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.garvibex.app.ConfirmAction
import com.garvibex.app.ConfirmActions
import com.garvibex.app.ConfirmGate
import com.garvibex.app.tiles.QuickTiles
import com.garvibex.app.tiles.TileSpec
import com.garvibex.app.ui.AppRuntime
import com.garvibex.app.ui.ControlFailure
import com.garvibex.app.ui.ControlFix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Receives the widget broadcasts and runs the requested vehicle command.
 *
 *   • placed or updated → render, then a deduplicated background refresh;
 *   • resized or moved → render again, then the same refresh;
 *   • tap on the body → fetch the status and repaint;
 *   • tap on an action button → run the command and repaint with the outcome.
 *
 * Background work runs after `goAsync()` on a supervised IO scope, and
 * `finish()` is always called once that work ends.
 */
class VehicleWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Paint immediately with what is already known.
        runCatching { VehicleWidget.render(context) }
        // Then fetch fresh status in the background.
        refreshOnAppear(context)
    }

    private fun refreshOnAppear(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_APPEAR_REFRESH_AT, 0L)
        // Each additional widget can trigger onUpdate once. Coalesce their first
        // refreshes to avoid hammering the cloud.
        if (now - last < APPEAR_DEDUPE_MS) return
        prefs.edit().putLong(KEY_APPEAR_REFRESH_AT, now).apply()
        val pending = goAsync()
        work.launch {
            try {
                refresh(appContext)
            } finally {
                runCatching { pending.finish() }
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Repaint for the new size.
        runCatching { VehicleWidget.render(context) }
        refreshOnAppear(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action ?: return

        if (action == "com.garvibex.app.widget.REFRESH") {
            runCatching { refreshFromTap(context) }
            return
        }

        if (action !in VehicleWidget.ACTIONS) return
        runCatching { handleAction(context, action) }
    }

    /**
     * Tap on the widget body: show a spinner, fetch the status once, then repaint.
     *
     * No command is sent, so there is no PIN check. Without a session or a
     * selected vehicle the user is told so instead.
     */
    private fun refreshFromTap(context: Context) {
        val appContext = context.applicationContext
        val pending = goAsync()

        work.launch {
            try {
                val app = runCatching { AppRuntime(appContext) }.getOrNull()
                if (app == null) {
                    toast(appContext, "图个吉利初始化失败，请打开 App 后重试")
                    return@launch
                }

                val stored = app.session
                if (stored.oldAuth == null && stored.newAuth == null) {
                    ControlFailure.markSessionExpired(appContext)
                    toast(appContext, "登录已失效，点卡片重新登录")
                    VehicleWidget.render(appContext, partial = false)
                    return@launch
                }
                if (stored.selectedVin.isBlank()) {
                    toast(appContext, "还没选择车辆，点卡片打开图个吉利后选择")
                    return@launch
                }

                // Drop any flash label left over from a command.
                WidgetFlash.clear(appContext)

                VehicleWidget.render(appContext, app, busy = "正在刷新…", partial = true)

                // Each step gets its own timeout and its own runCatching. A car-image
                // failure must never prevent the panel from being repainted.
                val status = runCatching {
                    withTimeoutOrNull(REFRESH_TIMEOUT_MS) { app.refreshStatus() }
                }.getOrNull()
                runCatching { withTimeoutOrNull(CAR_IMAGE_MS) { VehicleWidget.ensureCar(appContext, app) } }

                VehicleWidget.render(appContext, app, partial = true)
                if (status == null) toast(appContext, "刷新失败，请检查网络后重试")
            } finally {
                runCatching { pending.finish() }
            }
        }
    }

    /**
     * Checks the session, the selected vehicle and the operation PIN, then runs
     * the command. Whatever is missing is reported, and the app is opened where
     * it can be fixed.
     */
    private fun handleAction(context: Context, action: String) {
        val appContext = context.applicationContext
        val pending = goAsync()

        val app = runCatching { AppRuntime(appContext) }.getOrNull()
        if (app == null) {
            pending.finish()
            toast(appContext, "图个吉利初始化失败，请打开 App 后重试")
            return
        }

        val stored = app.session
        val noSession = stored.oldAuth == null && stored.newAuth == null
        if (noSession || ControlFailure.isSessionExpired(appContext)) {
            pending.finish()
            ControlFailure.markSessionExpired(appContext)
            toast(appContext, ControlFailure.HINT_RELOGIN.message)
            work.launch { ControlFailure.awaitRelogin(appContext) }
            openApp(appContext, NAV_RELOGIN)
            return
        }

        if (stored.selectedVin.isBlank()) {
            pending.finish()
            toast(appContext, ControlFailure.HINT_NO_VEHICLE.message)
            openApp(appContext, navTarget = null)
            return
        }

        val pin = app.sessionStore.loadOpPassword()
        if (pin.isNullOrBlank()) {
            pending.finish()
            toast(appContext, ControlFailure.HINT_PIN.message)
            openApp(appContext, NAV_OP_PASSWORD)
            return
        }

        work.launch {
            try {
                execute(appContext, app, action)
            } finally {
                runCatching { pending.finish() }
            }
        }
    }

    private suspend fun execute(context: Context, app: AppRuntime, action: String) {
        // A toggle is sent in the direction opposite to its remembered state.
        val spec = when (action) {
            "com.garvibex.app.widget.TOGGLE_TRUNK" -> QuickTiles.byId("trunk")
            "com.garvibex.app.widget.TOGGLE_AC" -> QuickTiles.byId("ac")
            else -> null
        }
        val turnOn = spec?.let {
            seedToggleState(context, app, it)
            !QuickTiles.isOn(context, it)
        }

        val command = when (action) {
            "com.garvibex.app.widget.LOCK" -> "lock"
            "com.garvibex.app.widget.UNLOCK" -> "unlock"
            "com.garvibex.app.widget.HORN" -> "horn"
            "com.garvibex.app.widget.TOGGLE_AC" -> if (turnOn == true) "acOn" else "acOff"
            "com.garvibex.app.widget.TOGGLE_TRUNK" -> if (turnOn == true) "trunkOpen" else "trunkClose"
            else -> return
        }

        // 勾了「快捷控制再点一次」的动作：第一次只提示，3 秒内再点一次才下发
        val ticked = ConfirmActions.isEnabled(context, command)
        if (ticked && !ConfirmGate.step(context, "widget", command)) {
            toast(context, "再点一次确认${ConfirmAction.of(command)?.title.orEmpty()}")
            return
        }

        // Opening the trunk needs two taps within the double-click window.
        if (command == "trunkOpen" && !ticked && !confirmTrunkOpen(context)) {
            toast(context, "再点一次后备箱确认打开")
            return
        }

        VehicleWidget.render(context, app, busy = labelOf(command), partial = true)

        // The whole command is bounded by the watchdog; a timeout or failure yields null.
        val outcome = runCatching {
            withTimeoutOrNull(WATCHDOG_MS) { app.sendCommand(command) }
        }
        val result = outcome.getOrNull()
        if (result == null) {
            runCatching { VehicleWidget.render(context, app) }
            reportFailure(context, outcome.exceptionOrNull())
            return
        }

        ControlFailure.clearSessionExpired(context)
        // "已执行" marks a command the car confirmed.
        val confirmed = result.endsWith("已执行")
        spec?.let {
            QuickTiles.setOn(context, it, turnOn == true)
            runCatching { QuickTiles.refreshAll(context) }
        }
        WidgetFlash.write(
            context = context,
            text = doneLabelOf(command, confirmed),
            ok = confirmed,
            // Only a confirmed command is kept as the held command.
            hint = command.takeIf { confirmed },
        )
        VehicleWidget.render(context, app, partial = true)
        toast(context, result)
        scheduleFlashExpiry(context)

        // Best-effort read-back of status and car image, then a final repaint.
        runCatching {
            withTimeoutOrNull(STATUS_REFRESH_MS) { app.refreshStatus() }
        }
        runCatching { withTimeoutOrNull(CAR_IMAGE_MS) { VehicleWidget.ensureCar(context, app) } }
        VehicleWidget.render(context, app, partial = true)
    }

    /** Expires the transient flash label in the background. */
    private fun scheduleFlashExpiry(context: Context) {
        val appContext = context.applicationContext
        work.launch { WidgetFlash.expire(appContext) }
    }

    /**
     * Seeds a toggle that has never been used from the last known car status,
     * so its first tap goes in the right direction.
     */
    private fun seedToggleState(context: Context, app: AppRuntime, spec: TileSpec) {
        if (QuickTiles.lastActionAt(context, spec) != 0L) return
        val status = app.statusFlow.value ?: return
        val known = when (spec.id) {
            "ac" -> status.acOn
            "trunk" -> status.trunkOpen
            else -> null
        } ?: return
        QuickTiles.setOn(context, spec, known, fromUser = false)
    }

    /** Shows the failure hint and opens the app where the failure can be fixed. */
    private fun reportFailure(context: Context, failure: Throwable?) {
        val fix = ControlFailure.of(failure)
        toast(context, fix.message)

        when (fix.action) {
            ControlFix.RELOGIN -> {
                ControlFailure.markSessionExpired(context)
                work.launch { ControlFailure.awaitRelogin(context) }
                openApp(context, NAV_RELOGIN)
            }
            ControlFix.OPEN_PIN -> openApp(context, NAV_OP_PASSWORD)
            ControlFix.OPEN_APP -> openApp(context, navTarget = null)
            ControlFix.NONE -> Unit
        }
    }

    private fun labelOf(command: String): String = when (command) {
        "lock" -> "正在上锁…"
        "unlock" -> "正在解锁…"
        "horn" -> "正在鸣笛寻车…"
        "acOn" -> "正在开启空调…"
        "acOff" -> "正在关闭空调…"
        "trunkOpen" -> "正在打开后备箱…"
        "trunkClose" -> "正在关闭后备箱…"
        else -> "正在下发…"
    }

    /**
     * A confirmed command states the result; an unconfirmed one only says that
     * the command was sent.
     */
    private fun doneLabelOf(command: String, confirmed: Boolean): String = when (command) {
        "lock" -> if (confirmed) "车辆已上锁" else "上锁已下发"
        "unlock" -> if (confirmed) "车辆已解锁" else "解锁已下发"
        "horn" -> if (confirmed) "已鸣笛寻车" else "鸣笛已下发"
        "acOn" -> if (confirmed) "空调已开启" else "开空调已下发"
        "acOff" -> if (confirmed) "空调已关闭" else "关空调已下发"
        "trunkOpen" -> if (confirmed) "后备箱已开启" else "开后备箱已下发"
        "trunkClose" -> if (confirmed) "后备箱已关闭" else "关后备箱已下发"
        else -> "指令已下发"
    }

    /**
     * True when this is the second trunk-open tap within the double-click window.
     * A confirmation clears the stored tap, so the next open needs two taps again.
     */
    private fun confirmTrunkOpen(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getString(KEY_LAST_TRUNK, null)
        val lastAt = prefs.getLong(KEY_LAST_TRUNK_AT, 0L)
        val confirmed = last == "trunkOpen" && now - lastAt in 0..DOUBLE_CLICK_WINDOW_MS

        prefs.edit()
            .putString(KEY_LAST_TRUNK, if (confirmed) null else "trunkOpen")
            .putLong(KEY_LAST_TRUNK_AT, if (confirmed) 0L else now)
            .apply()
        return confirmed
    }

    private suspend fun refresh(context: Context) {
        val app = runCatching { AppRuntime(context) }.getOrNull() ?: return
        // Each step is bounded and never blocks the repaint.
        runCatching { withTimeoutOrNull(REFRESH_TIMEOUT_MS) { app.refreshStatus() } }
        runCatching { withTimeoutOrNull(3_000L) { VehicleWidget.ensureCar(context, app) } }
        runCatching { VehicleWidget.render(context, app) }
    }

    // Toast 只能在有 Looper 的线程上建，后台协程里的提示交给主线程。
    private fun toast(context: Context, text: String) {
        Handler(Looper.getMainLooper()).post { runCatching { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() } }
    }

    /** Brings the app to the front, optionally with a navigation target. */
    private fun openApp(context: Context, navTarget: String?) {
        val launch = context.packageManager
            .getLaunchIntentForPackage(context.packageName) ?: return
        launch.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        if (navTarget != null) launch.putExtra(EXTRA_NAV_TARGET, navTarget)
        runCatching { context.startActivity(launch) }
    }

    companion object {
        private const val EXTRA_NAV_TARGET = "nav_target"
        private const val NAV_RELOGIN = "relogin"
        private const val NAV_OP_PASSWORD = "op_password"

        /** Status fetch budget for a refresh. */
        private const val REFRESH_TIMEOUT_MS = 6_000L

        /** Minimum gap between refreshes triggered by the widget appearing. */
        private const val APPEAR_DEDUPE_MS = 5_000L

        /** Status read-back budget after a command. */
        private const val STATUS_REFRESH_MS = 2_500L

        /** Bounds the car-image load so it can never delay the repaint. */
        private const val CAR_IMAGE_MS = 1_000L

        private const val RESULT_BUDGET_MS = 3_500L

        private const val PREFS = "widget_action_state"
        private const val KEY_LAST_TRUNK = "last_trunk_command"
        private const val KEY_LAST_TRUNK_AT = "last_trunk_at"
        private const val KEY_APPEAR_REFRESH_AT = "appear_refresh_at"

        /** How soon "open" has to be repeated to count as deliberate. */
        private const val DOUBLE_CLICK_WINDOW_MS = 3_000L

        /** Whole-command budget, from the tap to the outcome. */
        private const val WATCHDOG_MS = 8_000L

        /** Scope for the receiver's background work. */
        private val work = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
