/*
 * Runs a foreground service whose only job is to post an ongoing, low-importance notification, so
 * the process stays alive for the vehicle Bluetooth link. Callers use the companion's start and
 * stop. Each start command creates the channel and moves the service to the foreground.
 * openNotificationSettings opens the system page for that same channel id.
 */
package com.garvibex.app.bluetooth

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.garvibex.app.R

/** 后台钥匙：常驻通知让进程保持与车辆的蓝牙连接。 */
class BleKeyService : Service() {
    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel with an id that already exists does not add a second one, so
        // repeating this on every start command is allowed.
        manager?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "蓝牙钥匙", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_phosphor_key)
            .setContentTitle("蓝牙钥匙")
            .setContentText("后台保持与车辆的蓝牙连接")
            .setOngoing(true)
            .build()
        // This must happen soon after ContextCompat.startForegroundService in start, or the system
        // stops the service.
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY lets the system recreate the service after killing it. The redelivered
        // intent is then null, which this method never reads.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "ble_key"
        private const val NOTIFICATION_ID = 7301

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, BleKeyService::class.java))

        fun stop(context: Context) = context.stopService(Intent(context, BleKeyService::class.java))

        fun openNotificationSettings(context: Context) {
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // runCatching drops the failure when no activity can handle the channel-settings
            // intent.
            runCatching { context.startActivity(intent) }
        }
    }
}
