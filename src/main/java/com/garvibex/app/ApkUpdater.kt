package com.garvibex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** 应用内下载更新安装包并拉起系统安装器。 */
object ApkUpdater {
    /** 下载进度；total 未知时为 0。 */
    data class Progress(val read: Long, val total: Long) {
        val fraction: Float get() = if (total > 0) (read.toFloat() / total).coerceIn(0f, 1f) else 0f
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** 下载到 cache/update/ 下；失败抛 IOException。阻塞调用，勿在主线程。 */
    fun download(context: Context, info: AppUpdateInfo, onProgress: (Progress) -> Unit = {}): File {
        val dir = File(context.cacheDir, "update").apply { mkdirs() }
        val target = File(dir, info.apkName)
        val part = File(dir, info.apkName + ".part")
        val request = Request.Builder().url(viaHost(info.apkUrl)).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("安装包为空")
            val total = body.contentLength().takeIf { it > 0 } ?: info.apkSize
            var read = 0L
            body.byteStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        onProgress(Progress(read, total))
                    }
                }
            }
        }
        if (!part.renameTo(target.also { it.delete() })) throw IOException("安装包保存失败")
        return target
    }

    /** 是否已允许本应用安装未知应用。 */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** 拉起安装页；未授权时打开授权页并返回 false。 */
    fun install(context: Context, file: File): Boolean {
        if (!canInstall(context)) {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return false
        }
        return runCatching {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            true
        }.getOrDefault(false)
    }
}
