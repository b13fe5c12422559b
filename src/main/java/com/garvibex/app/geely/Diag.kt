/*
 * Holds the last request's outcome in volatile fields that record overwrites one by one, so
 * another thread may read a mix of two calls; render formats them.
 */
package com.garvibex.app.geely

/**
 * 记录最后一次请求的内存诊断信息。
 */
object Diag {
    @Volatile var lastUrl: String = ""
    @Volatile var lastPlatform: String = ""
    @Volatile var lastCode: Int = 0
    @Volatile var lastOk: Boolean = false
    @Volatile var lastBody: String = ""
    @Volatile var lastFullBody: String = ""   // 完整响应体
    @Volatile var lastAt: Long = 0L

    fun record(url: String, platform: String, code: Int, body: String, ok: Boolean) {
        lastUrl = url
        lastPlatform = platform
        lastCode = code
        lastBody = body.take(300).replace("\n", " ")
        lastOk = ok
        lastAt = System.currentTimeMillis()
        // A failed call leaves the previous successful full body in place.
        if (ok) lastFullBody = body.take(200_000)   // 只在成功时保留
    }

    fun render(): String {
        if (lastAt == 0L) return "还没有发起过车况请求"
        val head = (if (lastOk) "✓ 请求成功" else "✗ 请求失败") +
                "  HTTP $lastCode" + "  platform=$lastPlatform"
        return head + "\n" + lastUrl + "\n" + lastBody
    }
}
