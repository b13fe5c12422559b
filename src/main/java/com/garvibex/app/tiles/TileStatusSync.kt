/*
 * Caches the car status read before a panel shows, reusing it for two seconds; reads run one at a
 * time under a mutex, and a failed refresh returns the last reading.
 */
package com.garvibex.app.tiles

import android.content.Context
import com.garvibex.app.ui.AppRuntime
import com.garvibex.app.ui.CarStatus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 面板展示前拉一次真实车态,**2 秒内的重复展示合并为一次**:合并窗口内直接返回上一份读数。
 * 读取在 [Mutex] 内串行,时间戳与缓存也在锁内读写。
 *
 * 刷新失败时返回上一份缓存;从未读成时为 null。
 */
internal object TileStatusSync {
    private const val MERGE_WINDOW_MS = 2_000L
    private val mutex = Mutex()
    private var cached: CarStatus? = null
    private var at = 0L

    suspend fun appear(context: Context): CarStatus? = mutex.withLock {
        val now = System.currentTimeMillis()
        if (now - at < MERGE_WINDOW_MS) return@withLock cached // 前一次读数仍新鲜
        // A failed refresh leaves at unchanged, so the next call tries again at once instead of
        // waiting out the window.
        runCatching { AppRuntime(context).refreshStatus() }.getOrNull()?.also {
            cached = it; at = now
        } ?: cached // 失败给回上一份读数;从未读成才 null
    }
}
