/*
 * Shows progress and result messages for vehicle commands. The running, done, pending and failed
 * entry points differ only in notification title and timeout, and all go through show. show uses a
 * Toast when the process may show one, and then cancels the shared notification. Otherwise it
 * posts or replaces a single notification under the fixed ID, which the system removes after the
 * given timeout. If notifications are off or building one fails, it falls back to a Toast. A
 * running message therefore lasts up to 30 seconds, and any later call replaces or clears it.
 */
package com.garvibex.app.tiles

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.widget.Toast
import com.garvibex.app.R

/**
 * 磁贴/车控状态提示：优先 Toast，不可见时退回顶部通知。
 */
object TileNotice {

    /**
     * Result-state notifications are removed by setTimeoutAfter after 6 seconds.
     */
    private const val RESULT_TTL_MS = 6_000L

    /**
     * One ID for all messages, so each new notification replaces the previous one and cancel
     * removes whichever is showing.
     */
    private const val ID = 0x4C43 // "LC"

    /** 通知是否开启；查不到时按未开启处理。 */
    fun enabled(context: Context): Boolean = runCatching {
        // A missing service gives null and an exception gives null via getOrNull; comparing with
        // == true turns both into false.
        context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled()
    }.getOrNull() == true

    /** 开始执行。 */
    fun running(context: Context, text: String) {
        // Uses the longer 30-second timeout, so a progress notice disappears on its own even if no
        // result call follows.
        show(context, text, title = "正在控车", ttlMs = RUNNING_TTL_MS)
    }

    fun done(context: Context, text: String) {
        show(context, text, title = "控车完成", ttlMs = RESULT_TTL_MS)
    }

    // 已下发、未确认。
    fun pending(context: Context, text: String) {
        show(context, text, title = "已下发", ttlMs = RESULT_TTL_MS)
    }

    // 失败。
    fun failed(context: Context, text: String) {
        show(context, text, title = "控车未成功", ttlMs = RESULT_TTL_MS)
    }

    /**
     * Failures while cancelling are swallowed.
     */
    fun cancel(context: Context) {
        runCatching { context.getSystemService(NotificationManager::class.java)?.cancel(ID) }
    }

    // 能弹 Toast 就只弹 Toast 并撤掉进度通知，否则退回通知。
    private fun show(context: Context, text: String, title: String, ttlMs: Long) {
        // If the Toast call throws, control falls through to posting a notification instead.
        if (toastAllowed(context) && toast(context, text)) {
            // Clears any earlier progress notification, so a stale "running" entry does not stay
            // beside the new Toast.
            cancel(context)
            return
        }
        postNotification(context, title, text, ttlMs)
    }

    /**
     * API 31+ 仅当本进程在前台（importance <= IMPORTANCE_FOREGROUND_SERVICE）时允许 Toast；更早版本一律允许。
     */
    private fun toastAllowed(context: Context): Boolean {
        // API 31 and up is S; below it no foreground check is made.
        if (Build.VERSION.SDK_INT < 31) return true
        return runCatching {
            // runCatching is inline, so this return exits toastAllowed itself with true.
            val am = context.getSystemService(ActivityManager::class.java) ?: return true
            val mine = am.runningAppProcesses.orEmpty()
                .firstOrNull { it.pid == Process.myPid() } ?: return true
            // Lower importance numbers mean more foreground. For example, FOREGROUND (100) and
            // FOREGROUND_SERVICE (125) pass, while VISIBLE (200) and anything further back fail.
            mine.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        }.getOrDefault(true) // 取不到前后台 → 默认允许 toast
    }

    /** Toast 能投递即返回 true；否则让上层退回通知。 */
    private fun toast(context: Context, text: String): Boolean =
        runCatching { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }.isSuccess

    private fun postNotification(context: Context, title: String, text: String, ttlMs: Long) {
        val nm = runCatching { context.getSystemService(NotificationManager::class.java) }.getOrNull()
        // 通知不可用 → 退回 Toast。
        if (nm == null || runCatching { nm.areNotificationsEnabled() }.getOrDefault(false) != true) {
            toast(context, text)
            return
        }

        // Any exception from creating the channel, building the notification or posting it lands
        // in this Result.
        val built = runCatching {
            // Runs on every post. Re-creating an existing channel updates its name and
            // description, but the system keeps the importance the user already has.
            ensureChannel(nm)
            val notification = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_control)
                .setContentTitle(title)
                .setContentText(text)   // 收起态摘要
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(openApp(context))
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setTimeoutAfter(ttlMs)
                .build()
            // notify with the same ID replaces the current notification instead of stacking a new
            // one.
            nm.notify(ID, notification)
        }
        if (built.isFailure) toast(context, text)
    }

    private fun ensureChannel(nm: NotificationManager) {
        // High importance lets the notice appear as a heads-up, while sound, vibration and badge
        // are turned off below.
        val channel = NotificationChannel(
            CHANNEL,
            "控车进度",
            NotificationManager.IMPORTANCE_HIGH, // 提高重要性：确保能出现在顶栏
        ).apply {
            description = "在控制中心点磁贴控车时，提示正在执行和最终结果"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Returns null when the package has no launch intent or a call throws, and the notification
     * then has no tap action.
     */
    private fun openApp(context: Context): PendingIntent? = runCatching {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: return@runCatching null
        // SINGLE_TOP plus CLEAR_TOP bring an existing activity instance forward instead of
        // stacking a new one.
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts;
        // FLAG_IMMUTABLE is required when targeting API 31 and up.
        PendingIntent.getActivity(
            context, 0, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }.getOrNull()

    /**
     * Declared below its use in running, which works because const vals are resolved at compile
     * time.
     */
    private const val RUNNING_TTL_MS = 30_000L // 进度态兜底自停（进程被杀也不残留）
    private const val CHANNEL = "control_progress"
}
