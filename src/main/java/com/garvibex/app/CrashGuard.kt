/*
 * Installs a process-wide uncaught-exception handler. The handler builds a report with device, OS
 * and a fixed app version header plus the stack trace. It writes the report to crash.txt in
 * external and internal app storage, launches CrashActivity with the report attached, and then
 * kills the process.
 */
package com.garvibex.app

import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

/**
 * 全局崩溃守卫：捕获未处理异常，把完整堆栈落盘并展示给用户复制。
 */
object CrashGuard {
  const val EXTRA_TRACE = "trace"

  fun install(context: Context) {
    val app = context.applicationContext
    // This replaces the default handler for all threads. The previous handler is not called.
    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
      val trace = buildString {
        append("设备: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        append("系统: Android ").append(Build.VERSION.RELEASE)
          .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
        append("版本: 1.1.33 (10133)\n\n")
        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        append(sw)
      }
      // Each write is wrapped on its own, so a missing external directory or a failed write does
      // not stop the other write or the launch.
      runCatching {
        app.getExternalFilesDir(null)?.let { java.io.File(it, "crash.txt").writeText(trace) }
      }
      runCatching { java.io.File(app.filesDir, "crash.txt").writeText(trace) }
      // 启动崩溃页展示堆栈
      runCatching {
        val intent = Intent(app, CrashActivity::class.java).apply {
          // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK
          // removes the crashed task's activities.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
          putExtra(EXTRA_TRACE, trace)
        }
        app.startActivity(intent)
      }
      // The process is killed after the launch request. CrashActivity then relies on the extra or
      // the internal crash.txt written above.
      android.os.Process.killProcess(android.os.Process.myPid())
      exitProcess(10)
    }
  }
}
