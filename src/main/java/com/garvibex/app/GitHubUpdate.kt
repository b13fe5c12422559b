/*
 * Checks for an app update by fetching a version.json file over HTTPS and turning it into
 * AppUpdateInfo. latestRelease makes up to two attempts and returns null on any failure. isNewer
 * then compares the result's version with the installed one.
 */
package com.garvibex.app

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object GitHubUpdate {
    private const val R2_BASE_URL = "https://downloads.example"

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    private val VERSION_URL: String
        get() = "$R2_BASE_URL/version.json"

    // 未配置或仍是占位地址时不检查更新
    private val configured: Boolean
        get() = R2_BASE_URL.isNotBlank() &&
            !R2_BASE_URL.contains("example.com") &&
            R2_BASE_URL.startsWith("https://")

    fun latestRelease(): AppUpdateInfo? {
        if (!configured) return null
        // 最多尝试两次
        repeat(2) {
            // An exception and a null result both lead to a second try, and the first non-null
            // result is returned at once.
            runCatching { requestVersionJson() }.getOrNull()?.let { return it }
        }
        return null
    }

    private fun requestVersionJson(): AppUpdateInfo? {
        val request = Request.Builder()
            .url(viaHost("$VERSION_URL?t=${System.currentTimeMillis()}"))
            .header("Accept", "application/json")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            // A non-2xx status, a blank body, bad JSON, or a missing version or apkUrl each yield
            // null instead of throwing.
            val body = response.body?.string()?.takeIf { it.isNotBlank() } ?: return null
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
            val version = json.optString("version").takeIf { it.isNotBlank() } ?: return null
            val apkUrl = json.optString("apkUrl").takeIf { it.isNotBlank() } ?: return null
            val changelog = json.optString("notes").trim().take(4000)
            val apkSize = json.optLong("size")
            val htmlUrl = json.optString("htmlUrl").takeIf { it.isNotBlank() } ?: apkUrl
            // For example, a URL ending in "x.zip" with version 2.3 gives "app-2.3.apk".
            val apkName = apkUrl.substringAfterLast('/').takeIf { it.endsWith(".apk", true) }
                ?: "app-$version.apk"

            return AppUpdateInfo(
                version,
                "v$version",
                htmlUrl,
                apkUrl,
                null,
                apkName,
                apkSize,
                changelog,
            )
        }
    }

    fun isNewer(latest: String, current: String): Boolean = compareVersion(latest, current) > 0

    /**
     * Missing or non-numeric segments count as 0, so "1.2" equals "1.2.0", and "1.10" beats "1.9"
     * because 10 − 9 > 0.
     */
    private fun compareVersion(a: String, b: String): Int {
        val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x - y
        }
        return 0
    }
}
