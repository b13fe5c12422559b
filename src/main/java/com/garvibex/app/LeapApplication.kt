/*
 * Application start-up: installs the crash guard first, initialises the runtime holder and device
 * id before the framework onCreate, then injects the perf logger and applies the saved launcher
 * icon style.
 */
package com.garvibex.app

import android.app.Application
import android.content.Context
import com.garvibex.app.geely.DeviceId
import com.garvibex.app.ui.PerfLogger

class LeapApplication : Application() {
    override fun onCreate() {
        // 最先安装崩溃卫士
        CrashGuard.install(this)
        AppRuntimeHolder.init(this)
        DeviceId.init(this)
        super.onCreate()
        PerfLogger.inject(this)
        // 启动时按偏好应用图标外观，失败忽略
        runCatching { LauncherIcon.ensureApplied(this, SessionStore(this).loadLauncherIconStyle()) }
    }
}
