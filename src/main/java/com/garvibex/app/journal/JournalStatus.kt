package com.garvibex.app.journal

/**
 * 数据源状态。
 *
 * [source] 表示本次加载实际使用的来源。
 * [savedAt] 主数据保存时间，毫秒。
 * [lastWriteError] 上次写入失败的原因；为空表示写入正常。
 */
data class JournalStatus(
    val source: JournalStore.Source,
    val savedAt: Long,
    val carCount: Int,
    val snapshotCount: Int,
    val lastWriteError: String? = null
)
